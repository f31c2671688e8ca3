/*
 * Holds one animation keyframe, built from a sequence plus a scalar, from parsed XML attributes,
 * or from a JSON object. The XML path reads its change mask from the "mask" attribute. The JSON
 * path builds the mask from the keys that are present and fills missing fields with neutral
 * defaults. Both parsing paths negate some z, angle and offset inputs, and either can set the
 * model's shared hasDUDV flag when texture offsets appear.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Waypoint {
    private static String TAG = "Lepton";

    public String wpID;
    public float p;
    public int mask;
    public float x, y, z, scaleX, scaleY, scaleZ;
    public float theta, phi, psi;
    public float pivX, pivY, pivZ;
    public float alpha;
    public float du, dv;
    public String mat;
    public String swap;
    public FilterMaterial filterMaterial;

    public String valueID;
    public String targetName;
    public float[] value;

    /**
     * Copies target and value identifiers from the sequence and marks the waypoint as WP_COLLADA;
     * the scalar goes into value[0] and the other three slots stay 0.
     */
    public Waypoint(LeptonSequence sequence, float position, float value) {
        wpID = "";
        p = position;
        mask = LeptonSequence.WP_COLLADA;
        this.value = new float[4];
        this.value[0] = value;
        targetName = sequence.targetName;
        valueID = sequence.valueID;
    }

    public Waypoint(final Attributes attributes) {
        wpID = LeptonModel.getStringValue(attributes, "id", null);
        p = LeptonModel.getFloatValue(attributes, "wp", 0);
        mask = LeptonModel.getIntValue(attributes, "mask", 0);

        int i;

        x = LeptonModel.getFloatValue(attributes, "x", 0);
        y = LeptonModel.getFloatValue(attributes, "y", 0);
        // z, theta, pivZ and dv are negated on read, while x, y, phi and psi are taken as given.
        z = -LeptonModel.getFloatValue(attributes, "z", 0);

        theta = -LeptonModel.getFloatValue(attributes, "theta", 0);
        phi = LeptonModel.getFloatValue(attributes, "phi", 0);
        psi = LeptonModel.getFloatValue(attributes, "psi", 0);

        pivX = LeptonModel.getFloatValue(attributes, "pivX", 0);
        pivY = LeptonModel.getFloatValue(attributes, "pivY", 0);
        pivZ = -LeptonModel.getFloatValue(attributes, "pivZ", 0);

        // alpha and the three scales default to 1 and the other numbers to 0 when their attribute
        // is missing.
        alpha = LeptonModel.getFloatValue(attributes, "alpha", 1);

        scaleX = LeptonModel.getFloatValue(attributes, "scaleX", 1);
        scaleY = LeptonModel.getFloatValue(attributes, "scaleY", 1);
        scaleZ = LeptonModel.getFloatValue(attributes, "scaleZ", 1);

        du = LeptonModel.getFloatValue(attributes, "du", 0);
        dv = -LeptonModel.getFloatValue(attributes, "dv", 0);
        // Any nonzero offset raises the model-wide hasDUDV flag; this code never clears it.
        if (du != 0 || dv != 0) Lepton.MODEL.hasDUDV = 1;

        mat = LeptonModel.getStringValue(attributes, "mat", null);
        swap = LeptonModel.getStringValue(attributes, "swap", null);
        filterMaterial = null;

        // Target, valueID and the value vector are read only when the model is in COLLADA mode and
        // this waypoint's mask is exactly WP_COLLADA.
        if (Lepton.MODEL.COLLADA && mask == LeptonSequence.WP_COLLADA) {
            targetName = LeptonModel.getStringValue(attributes, "target", null);
            valueID = LeptonModel.getStringValue(attributes, "valueID", null);
            // The value string is split on single spaces, and at most four numbers are kept with
            // missing ones set to 0, so "1.5 2" gives {1.5, 2, 0, 0}.
            String[] numbers = LeptonModel.getStringValue(attributes, "value", null).split(" ");
            value = new float[4];
            for(i = 0; i < 4; i++) {
                if (i < numbers.length) {
                    value[i] = Float.parseFloat(numbers[i]);
                } else {
                    value[i] = 0;
                }
            }
        }
    }

    public Waypoint(JSONObject jsonObject) {
        wpID = (String) jsonObject.opt("id");
        if (wpID == null) wpID = "";
        // optDouble without a fallback yields NaN for an absent or non-numeric key, so each NaN
        // check below either sets the matching mask bit or resets the field to its neutral value.
        p = (float) jsonObject.optDouble("wp", 0.0);

        mask = 0;
        x = (float) jsonObject.optDouble("x");
        if (!Float.isNaN(x)) mask |= LeptonSequence.WP_POSITION; else x = 0;
        y = (float) jsonObject.optDouble("y");
        if (!Float.isNaN(y)) mask |= LeptonSequence.WP_POSITION; else y = 0;
        // Unlike the XML path, z and pivZ are negated here only when CONSISTENT_Z is set.
        if (Lepton.CONSISTENT_Z)
            z = (float) -jsonObject.optDouble("z");
        else
            z = (float) jsonObject.optDouble("z");
        if (!Float.isNaN(z)) mask |= LeptonSequence.WP_POSITION; else z = 0;
        scaleX = (float) jsonObject.optDouble("scaleX");
        if (!Float.isNaN(scaleX)) mask |= LeptonSequence.WP_SCALE; else scaleX = 1;
        scaleY = (float) jsonObject.optDouble("scaleY");
        if (!Float.isNaN(scaleY)) mask |= LeptonSequence.WP_SCALE; else scaleY = 1;
        scaleZ = (float) jsonObject.optDouble("scaleZ");
        if (!Float.isNaN(scaleZ)) mask |= LeptonSequence.WP_SCALE; else scaleZ = 1;

        // Negating NaN still gives NaN, so the next line still detects a missing theta; the same
        // holds for dv.
        theta = -(float) jsonObject.optDouble("theta");
        if (!Float.isNaN(theta)) mask |= LeptonSequence.WP_ORIENTATION; else theta = 0;
        phi = (float) jsonObject.optDouble("phi");
        if (!Float.isNaN(phi)) mask |= LeptonSequence.WP_ORIENTATION; else phi = 0;
        psi = (float) jsonObject.optDouble("psi");
        if (!Float.isNaN(psi)) mask |= LeptonSequence.WP_ORIENTATION; else psi = 0;

        pivX = (float) jsonObject.optDouble("pivX");
        if (!Float.isNaN(pivX)) mask |= LeptonSequence.WP_PIVOT; else pivX = 0;
        pivY = (float) jsonObject.optDouble("pivY");
        if (!Float.isNaN(pivY)) mask |= LeptonSequence.WP_PIVOT; else pivY = 0;
        pivZ = (float) jsonObject.optDouble("pivZ");
        if (!Float.isNaN(pivZ)) {
            if (Lepton.CONSISTENT_Z)
                pivZ = -pivZ;
            mask |= LeptonSequence.WP_PIVOT;
        } else
            pivZ = 0;

        alpha = (float) jsonObject.optDouble("alpha");
        if (!Float.isNaN(alpha)) mask |= LeptonSequence.WP_ALPHA; else alpha = 1;


        du = (float) jsonObject.optDouble("du");
        if (!Float.isNaN(du)) mask |= LeptonSequence.WP_UVOFFSET; else du = 0;
        dv = -(float) jsonObject.optDouble("dv");
        if (!Float.isNaN(dv)) mask |= LeptonSequence.WP_UVOFFSET; else dv = 0;


        // Because of the hasDUDV test, only the first waypoint with offsets reloads the shader
        // program; later ones find the flag already set.
        if ((mask & LeptonSequence.WP_UVOFFSET) != 0 && Lepton.MODEL.hasDUDV == 0) {
            Lepton.MODEL.hasDUDV = 1;
            Log.w(TAG, "dU/dV in waypoint, Reload shader");
            Shaders.loadProperProgram();
        }

        mat = (String) jsonObject.opt("mat");
        swap = (String) jsonObject.opt("swap");
        // The swap bit is set only when both mat and swap are present; either one alone leaves the
        // mask unchanged.
        if (mat != null && swap != null)
            mask |= LeptonSequence.WP_SWAP_MAT;
    }
}
