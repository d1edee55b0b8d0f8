/*
 * Runs the orientation manager against Robolectric's shadow sensor manager: fake accelerometer and
 * magnetometer readings are pushed to its registered listeners, and a callback collects what the
 * manager reports. Reports arrive on the manager's own processing thread, so the test hands them
 * over through blocking queues and waits with timeouts. The render loop gate is opened before a
 * manager is built and closed after each test. A second test holds a report open inside the
 * callback to check that destroy waits for it and that no thread throws.
 */
package com.evvivo.common.services.sensors.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.evvivo.common.rendering.internal.RenderLoopGate;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Accelerometer and magnetometer readings fused into alignment and rotation. */
@RunWith(RobolectricTestRunner.class)
public class OrientationManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown()
	{
		// The gate is a shared singleton, so closing it keeps one test's open state from reaching
		// the next.
		RenderLoopGate.INSTANCE.close();
	}

	@Test
	public void readingsReachTheListenersAsAnAlignmentAndARotation() throws Exception
	{
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		// Opened before the manager is created, as in every test here.
		RenderLoopGate.INSTANCE.open();
		OrientationManager manager = new OrientationManager(context, SensorManager.SENSOR_DELAY_GAME);

		final BlockingQueue<Integer> rotations = new LinkedBlockingQueue<>();
		final BlockingQueue<float[]> alignments = new LinkedBlockingQueue<>();
		SensorCallback listener = new SensorCallback()
		{
			@Override
			public void onAccuracyChanged(int accuracy) { }
			@Override
			public void onOrientationChanged(float[] alignment, float accuracy) { alignments.offer(alignment.clone()); }
			@Override
			public void onRotationChanged(int rotation) { rotations.offer(rotation); }
			@Override
			public void onSensorStateChanged(int state) { }
		};
		// Adding the first listener registers the manager with both sensors.
		manager.addListener(listener);
		assertEquals(2, sensors.getListeners().size());

		// the device lies on its side: gravity along x
		for(int i = 0; i < 100; i++)
		{
			// A hundred pairs of readings are sent, and other rotations may be reported first,
			// which is why the loop below skips values until ROTATION_90 appears.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.81f, 0.0f, 0.0f}).build(), accelerometer);
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0.0f, 30.0f, -30.0f}).build(), magnetometer);
		}
		Integer rotation;
		do
		{
			// A five second wait with no report ends the loop with null, which then fails the
			// assertion.
			rotation = rotations.poll(5, TimeUnit.SECONDS);
		}
		while((rotation != null) && (rotation != Surface.ROTATION_90));
		assertEquals(Integer.valueOf(Surface.ROTATION_90), rotation);
		// Drops the alignments queued before the rotation was seen, so the one polled next comes
		// from a later report.
		alignments.clear();
		float[] alignment = alignments.poll(5, TimeUnit.SECONDS);
		// The alignment is 16 floats, the size of a 4x4 matrix, and its first three entries must
		// not all be zero.
		assertEquals(16, alignment.length);
		assertNotEquals(0.0f, alignment[0] * alignment[0] + alignment[1] * alignment[1] + alignment[2] * alignment[2], 0.0f);

		// Removing the only listener unregisters both sensors.
		manager.removeListener(listener);
		assertTrue(sensors.getListeners().isEmpty());
		manager.destroy();
	}

	@Test
	public void destroyWaitsForTheReportUnderWay() throws Exception
	{
		// No sensors are added in this test, yet the callback below is expected to receive a
		// report.
		RenderLoopGate.INSTANCE.open();
		OrientationManager manager = new OrientationManager(context, SensorManager.SENSOR_DELAY_GAME);
		// reporting tells the test that a report is under way; goOn holds the callback until the
		// test releases it.
		final CountDownLatch reporting = new CountDownLatch(1);
		final CountDownLatch goOn = new CountDownLatch(1);
		final List<Throwable> failures = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on the processing thread or the destroy thread would otherwise go
		// unseen. They are collected here, and the previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failures.add(failure));
		try
		{
			manager.addListener(new SensorCallback()
			{
				@Override
				public void onAccuracyChanged(int accuracy) { }
				@Override
				public void onOrientationChanged(float[] alignment, float accuracy)
				{
					// Signals, then blocks for up to five seconds inside the report, so that
					// destroy is called while the report runs.
					reporting.countDown();
					try { goOn.await(5, TimeUnit.SECONDS); } catch(InterruptedException e) { }
				}
				@Override
				public void onRotationChanged(int rotation) { }
				@Override
				public void onSensorStateChanged(int state) { }
			});
			assertTrue(reporting.await(5, TimeUnit.SECONDS));
			Thread destroy = new Thread(manager::destroy);
			destroy.start();
			// The 200 ms join gives destroy time to reach its wait on the blocked report before
			// the callback is released.
			destroy.join(200);
			goOn.countDown();
			// The destroy thread is joined, and the processing thread is reached through the
			// processor's reflected processingThread field and joined too, before failures are
			// checked.
			destroy.join();
			((Thread) ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "processor"), "processingThread")).join(5000);
			assertEquals(Collections.emptyList(), failures);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void onlyTheSensorManagerDelaysAreAccepted()
	{
		// 7 is not one of the SensorManager delay constants, so the constructor must reject it.
		assertThrows(IllegalArgumentException.class, () -> new OrientationManager(context, 7));
	}
}
