/*
 * Draws a square overlay on a recognized tracking target with OpenGL ES 2.0: a textured quad
 * showing an image fetched over HTTP or, until that image is ready, a colored outline. The inner
 * Texture task downloads and decodes the bitmap off the main thread and hands it over in
 * onPostExecute. Bind then uploads it to GL lazily on the render thread. onDrawFrame builds both
 * shader programs on its first call, so it must run with a current GL context, and each frame it
 * picks the textured or outline path from Bind's result.
 */
package de.solbelix.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.AsyncTask;

import com.evvivo.common.tracking.RecognizedTarget;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

class ARMarker
{
	/**
	 * Background fetch of the marker image plus its GL texture name; downloaded_for and
	 * downloading_for record which marker name the bitmap belongs to or is in flight for, so
	 * repeated requests for the same name are skipped.
	 */
	private class Texture extends AsyncTask<String, Void, Bitmap>
	{
		private String downloaded_for;
		private String downloading_for;
		private int texture_id = 0;
		
		@Override
		protected void finalize() throws Throwable
		{
			Free();
			super.finalize();
		}
		
		/**
		 * Deletes the GL texture if one exists and drops the bitmap and both marker names, so Bind
		 * fails and the outline is drawn until a new image arrives; texture_id is zeroed before
		 * the delete so a repeat call leaves GL alone.
		 */
		void Free()
		{
			if(texture_id != 0)
			{
				int[] textures = { texture_id };
				texture_id = 0;
				GLES20.glDeleteTextures(1, textures, 0);
			}			

			this.bitmap = null;
			this.downloading_for = null;
			this.downloaded_for = null;
		}
		void Download(String for_marker)
		{
			// Starts a fetch only when for_marker is neither the marker already loaded nor the one
			// being fetched; a fetch in flight for another marker is cancelled first.
			if(((downloaded_for == null) || !downloaded_for.equals(for_marker)) && ((downloading_for == null) || !downloading_for.equals(for_marker)))
			{
				if(downloading_for != null)
				{
					this.cancel(true);
				}

				Free();

				// an AsyncTask runs only once, so a later download runs in a new task that takes this one's place
				Texture task = (getStatus() == Status.PENDING) ? this : new Texture();
				// The outer field now points at the task that will receive the bitmap, so
				// onDrawFrame binds that task and not the finished one.
				texture = task;
				task.downloading_for = for_marker;
				// the marker name becomes the query string by turning '_' into '='
				String url = BaseFragment.MakeRemoteURL("appPic.php?" + for_marker.replace('_', '='));
				task.execute(url);
			}
		}
		/**
		 * Uploads the bitmap on the first call after it has arrived, then binds the texture;
		 * returns false while there is no bitmap or texture, which makes onDrawFrame draw the
		 * outline. Must run on the GL thread.
		 */
		boolean Bind()
		{
			boolean ret = true;

			if(texture_id == 0)
			{
				if(bitmap != null)
				{
					int[] textures = new int[1];
					GLES20.glGenTextures(1, textures, 0);
					// A zero name means glGenTextures produced nothing; texture_id stays 0, so the
					// upload is tried again on the next Bind.
					if(textures[0] == 0)
					{
						texture_id = 0;
					}
					else
					{
						texture_id = textures[0];
						
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_id);

						// Linear filtering without mipmaps makes the single level uploaded below
						// enough to sample from.
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
					}
				}
			}
			if(texture_id != 0)
			{
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_id);
			}
			else
			{
				ret = false;
			}
			
			return ret;
		}
		
		@Override
		protected void onPreExecute() { }

		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap ret;
			try
			{
				// Runs on a worker thread: opens the URL, decodes the stream and closes it even if
				// decoding throws.
				InputStream in = new URL(params[0]).openStream();
				try
				{
					ret = BitmapFactory.decodeStream(in);
				}
				finally
				{
					in.close();
				}
				
				// Only a completed read records the marker, after which Download skips further
				// requests for it.
				downloaded_for = downloading_for;
			}
			catch (Exception e)
			{
				// Any exception from the URL, the connection or the decode leaves no bitmap and no
				// recorded marker, so a later Download of the same name tries again.
				ret = null;
				downloaded_for = null;
			}
			downloading_for = null;

			return ret;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// Runs on the main thread; from here on Bind can upload the image.
			bitmap = result;
		}

		private Bitmap bitmap;
	}

	Texture texture = null;
	
	private static final float HALF_SIZE = 1f / 2f;
	
    /**
     * v runs against the y of rectVerts (the top-left corner, vertex 1, gets v=0) because
     * texImage2D loads a Bitmap's top row at t=0, so that row lands on the quad's top edge.
     */
    private static float rectVertsUV[] =
	{
   		0.0f, 1.0f,
		0.0f, 0.0f,
		1.0f, 0.0f,
		1.0f, 1.0f,
	};

    /**
     * Unit square centered on the target origin in the z=0 plane, corners in order bottom-left,
     * top-left, top-right, bottom-right; HALF_SIZE of 0.5 gives a side of 1.
     */
    private static float rectVerts[] =
	{
		-HALF_SIZE, -HALF_SIZE, 0.0f,
		-HALF_SIZE,  HALF_SIZE, 0.0f,
		 HALF_SIZE,  HALF_SIZE, 0.0f,
		 HALF_SIZE, -HALF_SIZE, 0.0f,
	};
	private final FloatBuffer rectBuffer;
	private final FloatBuffer uvBuffer;
	
    private String _fragmentShaderCodeTex =
        "precision mediump float;"+
        "varying vec2 uv;"+
		"uniform sampler2D tex;"+
        "void main(){ gl_FragColor = texture2D(tex,uv);}";

    /**
     * Both vertex shaders transform each vertex by ModelView and then Projection, with both
     * matrices taken from the recognized target each frame.
     */
    private String _vertexShaderCodeTex =
        "attribute vec4 v_position;"+
        "attribute vec2 v_uv;"+
        "varying vec2 uv;"+
		"uniform mat4 Projection;"+
		"uniform mat4 ModelView;"+
        "void main(){"+
        "uv=v_uv;"+
        "gl_Position = Projection * ModelView * v_position;"+
        "}";

    private String _fragmentShaderCode =
        "precision mediump float;"+
        "void main(){ gl_FragColor = vec4(0.0, 0.62, 0.79, 1.0);}";

    private String _vertexShaderCode =
        "attribute vec4 v_position;"+
		"uniform mat4 Projection;"+
		"uniform mat4 ModelView;"+
        "void main(){"+
        "gl_Position = Projection * ModelView * v_position;"+
        "}";
		
    /**
     * -1 marks a program not yet built; onDrawFrame builds it on first use and looks up its
     * attribute and uniform locations once.
     */
    private int program_frame = -1;
    private int program_tex = -1;
    
    private int frame_positionSlot;
	private int frame_projectionUniform;
	private int frame_modelViewUniform;

    private int tex_positionSlot;
    private int tex_uvSlot;
    private int tex_texSlot;
	private int tex_projectionUniform;
	private int tex_modelViewUniform;

    /**
     * The line loop visits the corners in perimeter order; the strip order 0,1,3,2 gives triangles
     * (0,1,3) and (1,3,2), which together cover the square.
     */
    private final short _lindices[] = {0, 1, 2, 3};
    private final short _lindices_tex[] = {0, 1, 3, 2};
    private final ShortBuffer _lindicesBuffer;
    private final ShortBuffer _lindicesBufferTex;


    ARMarker()
    {
        // Indices and vertices go into direct native-order buffers because the GL calls read them
        // as client-side arrays; each buffer is rewound to 0 after the put.
        ByteBuffer dlb = ByteBuffer.allocateDirect(_lindices.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        _lindicesBuffer = dlb.asShortBuffer();
        _lindicesBuffer.put(_lindices);
        _lindicesBuffer.position(0);

        dlb = ByteBuffer.allocateDirect(_lindices_tex.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        _lindicesBufferTex = dlb.asShortBuffer();
        _lindicesBufferTex.put(_lindices_tex);
        _lindicesBufferTex.position(0);

        ByteBuffer bb = ByteBuffer.allocateDirect(rectVerts.length * 4);
        bb.order(ByteOrder.nativeOrder());
        rectBuffer = bb.asFloatBuffer();
        rectBuffer.put(rectVerts);
        rectBuffer.position(0);

        bb = ByteBuffer.allocateDirect(rectVertsUV.length * 4);
        bb.order(ByteOrder.nativeOrder());
        uvBuffer = bb.asFloatBuffer();
        uvBuffer.put(rectVertsUV);
        uvBuffer.position(0);
		
		texture = new Texture();
   }
	
    void onDrawFrame(RecognizedTarget currentlyRecognizedTarget_)
    {
	    if(program_frame == -1)
	    {
            program_frame = compileShaders(_vertexShaderCode, _fragmentShaderCode);
		    frame_positionSlot = GLES20.glGetAttribLocation(program_frame, "v_position");
            frame_modelViewUniform = GLES20.glGetUniformLocation(program_frame, "ModelView");
            frame_projectionUniform = GLES20.glGetUniformLocation(program_frame, "Projection");
            // Set once; it applies to the outline drawn with GL_LINE_LOOP.
            GLES20.glLineWidth(10f);
	    }
	    
	    if(program_tex == -1)
	    {
            program_tex = compileShaders(_vertexShaderCodeTex, _fragmentShaderCodeTex);
		    tex_positionSlot = GLES20.glGetAttribLocation(program_tex, "v_position");
		    tex_uvSlot = GLES20.glGetAttribLocation(program_tex, "v_uv");
		    tex_texSlot = GLES20.glGetUniformLocation(program_tex, "tex");
		    tex_modelViewUniform = GLES20.glGetUniformLocation(program_tex, "ModelView");
		    tex_projectionUniform = GLES20.glGetUniformLocation(program_tex, "Projection");
	    }

	    // With no buffer objects bound, the pointer and draw calls below read from the Java
	    // buffers instead of offsets into a VBO.
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		// Unit 0 is the one Bind binds to and the one the sampler uniform is set to below.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		
		// Bind is false until a bitmap has arrived, so a marker shows its outline while the image
		// downloads or after a failed fetch.
		if(texture.Bind())
		{
			GLES20.glUseProgram(program_tex);

			GLES20.glVertexAttribPointer(tex_positionSlot, 3, GLES20.GL_FLOAT, false, 0, rectBuffer);
			GLES20.glEnableVertexAttribArray(tex_positionSlot);

			GLES20.glVertexAttribPointer(tex_uvSlot, 2, GLES20.GL_FLOAT, false, 0, uvBuffer);
			GLES20.glEnableVertexAttribArray(tex_uvSlot);

			GLES20.glUniformMatrix4fv(tex_projectionUniform, 1, false, currentlyRecognizedTarget_.getProjectionMatrix(), 0);
            GLES20.glUniformMatrix4fv(tex_modelViewUniform, 1, false, currentlyRecognizedTarget_.getViewMatrix(), 0);
			GLES20.glUniform1i(tex_texSlot, 0);
			GLES20.glEnable(GLES20.GL_TEXTURE_2D);

			GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, _lindices_tex.length, GLES20.GL_UNSIGNED_SHORT, _lindicesBufferTex);
			GLES20.glDisableVertexAttribArray(tex_uvSlot);
			GLES20.glDisableVertexAttribArray(tex_positionSlot);
		}
		else
		{
			GLES20.glUseProgram(program_frame);

			GLES20.glVertexAttribPointer(frame_positionSlot, 3, GLES20.GL_FLOAT, false, 0, rectBuffer);
			GLES20.glEnableVertexAttribArray(frame_positionSlot);

			GLES20.glUniformMatrix4fv(frame_projectionUniform, 1, false, currentlyRecognizedTarget_.getProjectionMatrix(), 0);
            GLES20.glUniformMatrix4fv(frame_modelViewUniform, 1, false, currentlyRecognizedTarget_.getViewMatrix(), 0);
			GLES20.glDisable(GLES20.GL_TEXTURE_2D);

			GLES20.glDrawElements(GLES20.GL_LINE_LOOP, _lindices.length, GLES20.GL_UNSIGNED_SHORT, _lindicesBuffer);
			GLES20.glDisableVertexAttribArray(frame_positionSlot);
		}
    }

    private int compileShaders(String vs, String fs)
    {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vs);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fs);

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        return program;
    }

    private static int loadShader(int type, String shaderCode)
    {
        int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

        return shader;
    }
	/**
	 * Delegates to the current texture task, which may swap itself for a new one.
	 */
	void DownloadTexture(String for_marker)
	{
		texture.Download(for_marker);
	}
}
