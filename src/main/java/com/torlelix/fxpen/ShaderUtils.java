/*
 * Compiles vertex and fragment GLSL sources with GLES 2.0 and links them into a program, returning
 * the program handle or 0 on any failure. Failures are logged with the GL info log, and the failed
 * object is deleted. Calls must run on a thread with a current GL context.
 */
package com.torlelix.fxpen;

import android.opengl.GLES20;
import android.util.Log;

public class ShaderUtils {
	public static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = ShaderUtils.loadShader(GLES20.GL_VERTEX_SHADER,
				vertexSource);
		
		if(vertexShader == 0) {
			return 0;
		}
		
		int pixelShader = ShaderUtils.loadShader(GLES20.GL_FRAGMENT_SHADER,
				fragmentSource);
		
		// The vertex shader that already compiled is deleted so a failed fragment compile leaves
		// no shader behind.
		if(pixelShader == 0) {
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}
		
		int program = GLES20.glCreateProgram();
		
		if(program != 0) {
			GLES20.glAttachShader(program, vertexShader);
			FxUtils.checkGlError("glAttachShader");
			GLES20.glAttachShader(program, pixelShader);
			FxUtils.checkGlError("glAttachShader");
			GLES20.glLinkProgram(program);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
			if(linkStatus[0] != GLES20.GL_TRUE) {
				String error = GLES20.glGetProgramInfoLog(program);
				Log.e("LoadShader", "Could not link program: " + error);
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		return program;
	}
	
	public static int loadShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
		if(shader != 0) {
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			// Zero is GL_FALSE; the info log is read before the shader is deleted.
			if(compiled[0] == 0) {
				Log.e("LoadShader", "Could not compile shader " + shaderType + ":" + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

}
