/*
 * Renders the scene a second time into an offscreen framebuffer, then blends the result over the
 * main image with a full-screen quad. setFBO creates the framebuffer on first use and again
 * whenever the drawing size changes: an RGBA colour texture, a one-channel half-float texture and
 * a 24-bit depth buffer, all written together through two draw buffers. render fills them with the
 * reflection shader and reflection flags set, then returns to the default framebuffer and the main
 * shader. applyReflection samples both textures, so it belongs after render.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.FloatBuffer;

public class ReflectionFBO {
    private static String TAG = "Lepton";
    /**
     * A GL name of -1 means the object has not been created yet. The one-element arrays match the
     * GL calls that write names into an array.
     */
    private static int [] fbo = { -1 };
    private static int fboWidth=0, fboHeight=0;
    /**
     * Divisor for the offscreen size. At 1 the framebuffer has the same size as the drawing
     * surface.
     */
    private static float fboScale=1.0f;

    private static int [] vbo = { -1 }, colorTex = { -1 }, reflectionAlphaTex = { -1 }, depth = { -1 };
    private static float fresnelAlpha0=0f, fresnelAlpha1=0f;
    private static int [] att={ GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_COLOR_ATTACHMENT1 }, back={ GLES30.GL_BACK };

    /**
     * Two triangles with six vertices covering clip space at z 1. The first 18 floats are
     * positions and the next 12 are texture coordinates in the same vertex order.
     */
    public static float [] fullScreenQuad = {
        -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,-1.0f,-1.0f, 1.0f, 
        1.0f, 1.0f, 1.0f, 1.0f,-1.0f, 1.0f,
        0, 1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1 };

    public static void setFBO() {
        int fboW = (int)Math.floor(LeptonRenderer.framebufferWidth/fboScale);
        int fboH = (int)Math.floor(LeptonRenderer.framebufferHeight/fboScale);
        boolean sizeChanged = fboWidth != fboW || fboHeight != fboH;
        if (fbo[0]==-1 || sizeChanged) {
            // On resize the old textures, depth buffer and framebuffer are deleted before new
            // ones are made.
            if (sizeChanged && fbo[0] !=-1) {
                GLES30.glDeleteTextures(1, colorTex, 0);
                GLES30.glDeleteTextures(1, reflectionAlphaTex, 0);
                GLES30.glDeleteRenderbuffers(1, depth, 0);
                GLES30.glDeleteFramebuffers(1, fbo, 0);
            }
            fboWidth = fboW;
            fboHeight = fboH;
            GLES30.glGenFramebuffers(1, fbo, 0);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0]);

            GLES30.glGenTextures( 1, colorTex, 0 );
            GLES30.glActiveTexture(GLES30.GL_TEXTURE6);
            GLES30.glBindTexture( GLES30.GL_TEXTURE_2D, colorTex[0] );

            GLES30.glTexParameteri( GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE );
            GLES30.glTexParameteri( GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE );
            GLES30.glTexParameteri( GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR );
            GLES30.glTexParameteri( GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR );
            // Null data only reserves storage. render supplies the contents.
            GLES30.glTexImage2D( GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, fboWidth, fboHeight, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null );
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, colorTex[0], 0);

            GLES30.glGenTextures( 1, reflectionAlphaTex, 0 );
            GLES30.glActiveTexture(GLES30.GL_TEXTURE7);
            GLES30.glBindTexture( GLES30.GL_TEXTURE_2D, reflectionAlphaTex[0] );
            GLES30.glTexParameteri( GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE );
            GLES30.glTexParameteri( GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE );
            GLES30.glTexParameteri( GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR );
            GLES30.glTexParameteri( GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR );
            // The second target stores one half-float channel per pixel and is written through
            // attachment 1.
            GLES30.glTexImage2D( GLES30.GL_TEXTURE_2D, 0, GLES30.GL_R16F, fboWidth, fboHeight, 0, GLES30.GL_RED, GLES30.GL_HALF_FLOAT, null );
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT1, GLES30.GL_TEXTURE_2D, reflectionAlphaTex[0], 0);

            GLES30.glGenRenderbuffers( 1, depth, 0 );
            GLES30.glBindRenderbuffer( GLES30.GL_RENDERBUFFER, depth[0] );
            GLES30.glRenderbufferStorage( GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT24, fboWidth, fboHeight );
            GLES30.glFramebufferRenderbuffer( GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT, GLES30.GL_RENDERBUFFER, depth[0] );
        }
        // The framebuffer is bound on every call, not only after it is created. The two draw
        // buffers send fragment outputs 0 and 1 to the two textures. The viewport is shrunk to the
        // offscreen size, and applyReflection restores it.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo[0]);
        GLES30.glDrawBuffers(2, att, 0);
        GLES30.glViewport(0, 0, fboWidth, fboHeight);
        LeptonRenderer.checkGLError("ReflectionFBO.setFBO ");
    }

    public static void render() {
        setFBO();
        Shaders.useProgram(Shaders.REFLECTION_SHADER);
        // The reflection flags stay set through both the opaque and the alpha pass and are cleared
        // only after both.
        LeptonRenderer.setReflectionInternal(true);
        LeptonRenderer.REFLECTION_PASS = true;
        Lepton.renderer.buildProjection();
        // Back faces are culled during the pass, and culling is left on front faces when it ends.
        GLES30.glCullFace(GLES30.GL_BACK);
        GLES30.glDisable(GLES30.GL_BLEND);
        // Clearing to alpha 0 leaves any pixel no object covers fully transparent.
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        Uniforms.setUniform1i(Uniforms.reflection, 4);
        LeptonRenderer.alphaReflectionBatchCount = 0;
        Lepton.SCENE.render();
        GLES30.glEnable(GLES30.GL_BLEND);
        Uniforms.setUniform4f(Uniforms.reflectionPar, 0, 0, 0, 0);
        LeptonRenderer.reflectionParSet=false;
        // Alpha sorting is off only for this alpha pass, and the caller's setting is put back
        // afterwards.
        boolean useAlphaSort = Lepton.USE_ALPHA_SORT;
        Lepton.USE_ALPHA_SORT =false;
        Lepton.renderer.renderAlpha();
        Lepton.USE_ALPHA_SORT = useAlphaSort;
        LeptonRenderer.setReflectionInternal(true);
        LeptonRenderer.alphaBatchCount = 0;
        LeptonRenderer.fadingBatchCount = 0;
        LeptonRenderer.checkGLError("ReflectionFBO.render");
        LeptonRenderer.REFLECTION_PASS = false;
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glCullFace(GLES30.GL_FRONT);
        Shaders.useProgram(Shaders.MAIN_SHADER);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        // The default framebuffer needs GL_BACK as its draw buffer. The two-attachment list
        // applies only to the offscreen framebuffer.
        GLES30.glDrawBuffers(1, back, 0);
        LeptonRenderer.checkGLError("ReflectionFBO.render ");
    }

    public static void applyReflection() {
        GLES30.glViewport(0, 0, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight);
        LeptonRenderer.checkGLError("applyReflection 0");
        // The quad's 30 floats (120 bytes) are uploaded once and reused.
        if (vbo[0] == -1) {
            GLES30.glGenBuffers(1, vbo, 0);
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0]);
            GLES20.glBufferData(GLES30.GL_ARRAY_BUFFER, fullScreenQuad.length * 4, FloatBuffer.wrap(fullScreenQuad), GLES30.GL_STATIC_DRAW);
        }
        LeptonRenderer.checkGLError("applyReflection 1");
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0]);
        // Location 0 reads 3 floats every 12 bytes. Location 1 reads 2 floats every 8 bytes,
        // starting at byte 72.
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 3 * 4, 0);
        GLES30.glEnableVertexAttribArray(0);
        // texture coordinates follow the 6 positions
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 2 * 4, 6 * 3 * 4);
        GLES30.glEnableVertexAttribArray(1);
        // Location 2 is disabled so the quad does not read an array left enabled by scene drawing.
        GLES30.glDisableVertexAttribArray(2);
        LeptonRenderer.checkGLError("applyReflection 2");
        Shaders.useProgram(Shaders.REFLECTION_APPLY_SHADER);

        LeptonRenderer.checkGLError("applyReflection 3");
        // With blending on and depth testing and depth writes off, the quad covers the whole image
        // without changing depth. Face culling is also switched off for the draw and is not
        // switched back here.
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthMask(false);
        GLES30.glColorMask(true, true, true, true);
        // Each sampler is set to the unit its texture is bound to: 7 for colour and 8 for alpha.
        Uniforms.setUniform1i( Uniforms.colorTex, 7 );
        GLES30.glActiveTexture(GLES30.GL_TEXTURE7);
        GLES30.glBindTexture( GLES30.GL_TEXTURE_2D, colorTex[0] );
        Uniforms.setUniform1i( Uniforms.reflectionAlphaTex, 8 );
        GLES30.glActiveTexture(GLES30.GL_TEXTURE8);
        GLES30.glBindTexture( GLES30.GL_TEXTURE_2D, reflectionAlphaTex[0] );
        LeptonRenderer.checkGLError("applyReflection 4");
        LeptonMaterial.enableCullFace(false);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6 );
        LeptonRenderer.checkGLError("applyReflection 5");
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glEnable(GLES30.GL_DEPTH_TEST);
        GLES30.glDepthMask(true);
        GLES30.glDisable(GLES30.GL_STENCIL_TEST);
        Shaders.useProgram(Shaders.MAIN_SHADER);
        LeptonRenderer.checkGLError("applyReflection 6");
    }

}
