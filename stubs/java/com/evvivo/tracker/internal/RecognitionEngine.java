/*
 * Stand-in for the SDK's image-recognition engine, which cannot be had. Its target collection is
 * plain text, one target name a line. A frame shows a target where the frame's bytes hold the
 * target's name, as a printed code would. A target is seen straight ahead at a fixed distance,
 * and projected with the frame's aspect.
 */
package com.evvivo.tracker.internal;

import android.opengl.Matrix;

import com.evvivo.common.tracking.Frame;
import com.evvivo.common.tracking.RecognizedTarget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class RecognitionEngine {
	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final float FIELD_OF_VIEW = 45.0f;
	private static final float DISTANCE = 3.0f;

	private final List<String> targets = new ArrayList<>();

	public RecognitionEngine(InputStream collection) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(collection, ASCII));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			if (!line.trim().isEmpty()) {
				targets.add(line.trim());
			}
		}
	}

	public int getTargetCount() {
		return targets.size();
	}

	public List<RecognizedTarget> recognize(Frame frame) {
		List<RecognizedTarget> seen = new ArrayList<>();
		for (String name : targets) {
			if (contains(frame.getData(), name.getBytes(ASCII))) {
				float[] projection = new float[16];
				Matrix.perspectiveM(projection, 0, FIELD_OF_VIEW, (float) frame.getSize().getWidth() / frame.getSize().getHeight(), 0.1f, 100.0f);
				float[] view = new float[16];
				Matrix.setIdentityM(view, 0);
				Matrix.translateM(view, 0, 0.0f, 0.0f, -DISTANCE);
				seen.add(new RecognizedTarget(name, projection, view));
			}
		}
		return seen;
	}

	private static boolean contains(byte[] data, byte[] pattern) {
		for (int i = 0; i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return true;
			}
		}
		return false;
	}
}
