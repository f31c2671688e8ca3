/*
 * Keeps up to four point-light positions in model units and sends them, with ambient, intensity
 * and distance-scale values, to shader uniforms. setPointLights parses the settings and does one
 * of three things: it turns point lighting off, it keeps a fixed intensity for lights added
 * through addPointLight, or, for a positive height, it places four lights over the floor under the
 * camera and derives the intensity from them. Each light that is added or moved rebuilds the flat
 * coordinate array that setPointLightUniforms reads. All state is static and shared.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

public class PointLights {
    private static final int MAX_LIGHTS = 4;

    private static float pointLightAmbient, pointLightDarkest, pointLightIntensity, pointLightDistScale;
    /**
     * pointLightsArray holds x, y and z for each light in Hashtable enumeration order. It stays
     * null until the first light is added, and until then setPointLightUniforms uploads nothing.
     */
    private static float [] pointLightsArray, tempMatrix0 = new float[16], tempMatrix1 = new float[16];
    private static int pointLightsCount;
    /**
     * pointLightsHeight keeps the raw height text, including "undefined", so resetAuto can send it
     * back through the same parsing.
     */
    private static String TAG = "Lepton", pointLightsHeight;
    private static Hashtable<String, PointLight> pointLights = new Hashtable<String, PointLight>();

    public static void setPointLights(String ambient, String darkest, String heightStr) {
        float ambientVal, darkestVal, height;
        try {
            ambientVal = Float.parseFloat(ambient);
            darkestVal = Float.parseFloat(darkest);
            // "undefined" becomes -1, which selects the manual branch below. Any value that does
            // not parse returns before any state changes.
            height = heightStr.equals("undefined") ? -1f : Float.parseFloat(heightStr);
        } catch (Exception e) {
            UI.printError("Invalid arguments of setPointLights "+ambient+" "+darkest+" "+heightStr);
            return;
        }
        // Full ambient with darkest at or below zero switches lighting off and leaves the stored
        // values untouched.
        if (ambientVal>=1 && darkestVal<=0) {
            Lepton.POINT_LIGHTS_ENABLED=false;
            Lepton.POINT_LIGHTS_AUTO=false;
        }
        else {
            pointLightAmbient = ambientVal;
            pointLightsHeight = heightStr;
            pointLightDarkest = darkestVal;
            if (height>0) {
                Lepton.POINT_LIGHTS_AUTO=true;
            }
            else {
                pointLightIntensity = darkestVal;
                Lepton.POINT_LIGHTS_AUTO=false;
            }
            // Example: an mm of 1 gives a scale of 1000, so a distance of 500 counts as 0.5 in the
            // falloff. Lepton.MODEL must already be loaded.
            pointLightDistScale = 1000/(float)Lepton.MODEL.mm;
            Log.w(TAG, "setPointLights "+ pointLightAmbient+" "+ pointLightIntensity+" "+ height);
            Lepton.POINT_LIGHTS_ENABLED = true;
            if (height>0)
                calculateLights(height);
        }
    }

    public static void addPointLight(String id, String xs, String ys, String zs) {
        // Calls from outside are ignored in automatic mode. calculateLights calls the float
        // overload directly, so this check does not block it.
        if (Lepton.POINT_LIGHTS_AUTO) return;
        float x, y, z;
        try {
            x = Float.parseFloat(xs);
            y = Float.parseFloat(ys);
            z = Float.parseFloat(zs);
        } catch (Exception e) {
            UI.printError("Invalid arguments of addPointLight "+xs+" "+ys+" "+zs);
            return;
        }
        addPointLight(id,x,y,z);
    }

    public static void addPointLight(String id, float x, float y, float z) {
        PointLight light = pointLights.get(id);
        if (light!=null && light.x==x && light.y==y && light.z==z) return;
        light = new PointLight(x,y,z);
        pointLights.put(id, light);
        // The array is rebuilt from every stored light. Only the first MAX_LIGHTS * 3 entries are
        // written, and any light beyond the fourth in enumeration order is reported and left out.
        pointLightsArray = new float[5*3];
        pointLightsCount=0;
        Log.w(TAG, "Point light set to "+x+" "+y+" "+z);
        Enumeration<PointLight> e=pointLights.elements();
        int count = 0, i = 0;
        while (e.hasMoreElements()) {
            light = e.nextElement();
            if (count < MAX_LIGHTS*3) {
                pointLightsArray[count++]=light.x;
                pointLightsArray[count++]=light.y;
                pointLightsArray[count++]=light.z;
            }
            else  
                UI.printError("Too many point lights");
        }
        // unused slots are pushed far away
        for (i=count;i<MAX_LIGHTS*3;) {
            pointLightsArray[i++] = -10000001;
            pointLightsArray[i++] = -10000001;
            pointLightsArray[i++] = -10000001;
        }
    }

    public static void setPointLitObjects(String id, String pointLit) {
        boolean isPointLit = pointLit.equals("true");
        if (Lepton.MODEL == null) return;
        LeptonObject obj = Lepton.MODEL.objects.get(id);
        if (obj != null) {
            obj.isPointLit = isPointLit;
        }
        else {
            // When no object has this exact id, id is used as a regular expression, and every
            // object whose whole objID matches it is updated.
            Enumeration<LeptonObject> e=Lepton.MODEL.objects.elements();
            while (e.hasMoreElements()) {
                obj = e.nextElement();
                if (obj.objID.matches(id))
                    obj.isPointLit = isPointLit;
            }
        }
    }

    private static void calculateLights(float height) {
        float camx, camy, camz;
        Log.w(TAG, "CAMERA:"+LeptonView.CAMERA.x+" "+LeptonView.CAMERA.y+" "+LeptonView.CAMERA.z);
        // In these modes CAMERA holds an orbit target, so the eye is placed dist away on a sphere.
        // With phi and theta both 0, the eye is at (x, y, z - dist).
        if (LeptonView.CAMERA_MODE==1 || LeptonRenderer.VR_EMULATION) {
            float dx=(float)Math.cos(LeptonView.CAMERA.phi*Math.PI/180.0);  // sin(pi/2-phi)
            camx=LeptonView.CAMERA.x+LeptonView.CAMERA.dist*dx*(float)Math.sin(LeptonView.CAMERA.theta*Math.PI/180.0);
            camy=LeptonView.CAMERA.y+LeptonView.CAMERA.dist*(float)Math.sin(LeptonView.CAMERA.phi*Math.PI/180.0);
            camz=LeptonView.CAMERA.z-LeptonView.CAMERA.dist*dx*(float)Math.cos(LeptonView.CAMERA.theta*Math.PI/180.0);
        }
        else {
            camx=LeptonView.CAMERA.x;
            camy=LeptonView.CAMERA.y;
            camz=LeptonView.CAMERA.z;
        }
        Log.w(TAG, "cam:"+camx+" "+camy+" "+camz);

        Enumeration<LeptonObject> e=Lepton.MODEL.objects.elements();
        LeptonObject object;
        // dist starts as a sentinel. Only floors whose x/z bounds contain the eye are compared,
        // and the floor whose origin is nearest in x/z wins.
        float minx=0, maxx=0, minz=0, maxz=0, floory=0, dist=1000000;
        while (e.hasMoreElements()) {
            object=e.nextElement();
            if (object.isFloor) {
                // Corner 0 supplies min x and corner 7 max x. Their z order depends on whether the
                // decoder flipped z for COLLADA, so min and max z are taken from both.
                float fminx=object.x + object.bb[0][0];
                float fmaxx=object.x + object.bb[7][0];
                float fminz=object.z + Math.min(object.bb[0][2], object.bb[7][2]);
                float fmaxz=object.z + Math.max(object.bb[0][2], object.bb[7][2]);
                Log.w(TAG, "Floor "+object.objID+" minX="+fminx+" maxX="+fmaxx+" minZ="+fminz+" maxZ="+fmaxz);
                if (camx>=fminx && camx<=fmaxx && camz>=fminz && camz<=fmaxz) {
                    Log.w(TAG, "***** Floor found");
                    float d=(float)Math.sqrt((object.x-camx)*(object.x-camx)+(object.z-camz)*(object.z-camz));
                    Log.w(TAG, "***** Floor found dist="+d);
                    if (d<dist) {
                        Log.w(TAG, "***** minDist found");
                        dist=d;
                        minx=fminx; maxx=fmaxx; minz=fminz; maxz=fmaxz; floory=object.y;
                    }
                }
            }
        }
        // The longer side is divided into sixths and the shorter into quarters. Example: width 12
        // and length 8 give steps of 2 and 2, so the lights sit at x offsets 2 or 10 and z offsets
        // 2 or 6. Even i takes the near x, and i below 2 takes the near z.
        if (dist<1000000) {
            float w=maxx-minx;
            float l=maxz-minz;
            float stepx, stepz;
            int xfirst=5, zfirst=3;
            if (w>l) {
                stepx=w/6;
                stepz=l/4;
            }
            else {
                stepx=w/4;
                stepz=l/6;
                xfirst=3; zfirst=5;
            }
            Log.w(TAG, "stepX="+stepx+" stepZ="+stepz);
            // The height is scaled by 1000 / mm, the same factor as pointLightDistScale, and
            // measured up from the floor's y.
            float py=floory+height*1000/Lepton.MODEL.mm;
            for (int i=0;i<MAX_LIGHTS;i++) {
                float px, pz;
                if (i % 2 == 0) px=minx+stepx; else px=minx+stepx*xfirst;
                if (i < 2) pz=minz+stepz; else pz=minz+stepz*zfirst;
                Log.w(TAG, "lepton.addPointLight light"+i+" "+px+" "+py+" "+pz);
                PointLights.addPointLight("light"+i, px, py, pz);
            }
            pointLightIntensity = intensity(minx, floory, minz, pointLightDarkest);
        }
    }

    /**
     * For each stored light, takes the cosine between straight up and the direction to the light,
     * divides it by the scaled distance (floored at 1), and sums the positive results. It returns
     * the intensity at which ambient plus intensity times that sum equals darkest. Example:
     * ambient 0.2, darkest 0.5 and a sum of 1.5 give 0.2.
     */
    private static float intensity(float x, float y, float z, float darkest) {
        float [] floorNormal = { 0f, 1f, 0f }, normalized = new float[3];
        Enumeration<PointLight> e=pointLights.elements();
        float normAccum=0;
        while (e.hasMoreElements()) {
            PointLight light=e.nextElement();
            float [] pointLightVector = { light.x-x, light.y-y, light.z-z };
            float d=MatrUtil.vec3Length(pointLightVector)/pointLightDistScale;
            if (d<1) d=1;
            MatrUtil.vec3Normalize(normalized, pointLightVector);
            float intensity=MatrUtil.vec3DotProduct(normalized, floorNormal)/d;
            if (intensity>0)
                normAccum+=intensity;
        }
        return (darkest-pointLightAmbient)/normAccum;
    }

    /**
     * Places the lights again from the stored settings so they follow the camera's current floor.
     * Before any setPointLights call the height is null, and the catch block reports it as
     * invalid.
     */
    public static void resetAuto() {
        Log.w(TAG, "***** Reset auto point lights");
        setPointLights(""+pointLightAmbient, ""+pointLightDarkest, pointLightsHeight);
    }
    
    public static void setNormalMatrix(LeptonObject obj) {
        MatrUtil.multiply(tempMatrix1, Lepton.SCENE.worldTransform, obj.normalTransform);
        Uniforms.setUniformMatrix4x4(Uniforms.normalMatrix, tempMatrix1);
    }

    /**
     * Positions stay in model space and are moved into world space on each upload. Light n is
     * written to location pointLight + n, so these uniforms need consecutive locations. distScale
     * receives mm / 1000.
     */
    public static void setPointLightUniforms() {
        if (pointLightsArray==null) return;
        Uniforms.setUniform1f(Uniforms.ambientPointLight, pointLightAmbient);
        Uniforms.setUniform1f(Uniforms.pointLightIntensity, pointLightIntensity);
        Uniforms.setUniform1f(Uniforms.distScale, 1/pointLightDistScale);
        float [] worldTransform=Lepton.SCENE.worldTransform;
        for (int i=0;i<MAX_LIGHTS*3;i+=3) {
            MatrUtil.multiplyByVec3XYZ(tempMatrix0, worldTransform, pointLightsArray[i], pointLightsArray[i+1], pointLightsArray[i+2]);
            Uniforms.setUniform3f(Uniforms.pointLight+i/3, tempMatrix0[0], tempMatrix0[1], tempMatrix0[2]);
        }
    }

    static class PointLight {
        float x,y,z;
        PointLight(float x1, float y1, float z1) {
            x=x1;
            y=y1;
            z=z1;
        }
    }
}
