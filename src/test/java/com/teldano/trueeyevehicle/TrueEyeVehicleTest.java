/*
 * Checks that the activity fills its static message spinner from the resources of the device
 * locale: English entries by default, and the Korean text for entry 16 when run with the ko
 * qualifier.
 */
package com.teldano.trueeyevehicle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TrueEyeVehicleTest {
	@Test
	public void startsWithTheMessagesInTheDeviceLanguage() {
		Robolectric.buildActivity(TrueEyeVehicle.class).setup();
		assertEquals("Door opened", TrueEyeVehicle.messageSpin.getItem(16).toString());
		assertEquals("Delete this item?", TrueEyeVehicle.messageSpin.getItem(67).toString());
	}

	@Test
	@Config(qualifiers = "ko")
	public void startsWithKoreanMessagesUnderAKoreanLocale() {
		Robolectric.buildActivity(TrueEyeVehicle.class).setup();
		assertEquals("문이 열렸습니다", TrueEyeVehicle.messageSpin.getItem(16).toString());
	}
}
