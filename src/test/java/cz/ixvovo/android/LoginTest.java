package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.ixvovo.android.provider.VozidloMeta;

import org.junit.Test;

public class LoginTest extends AppHarness {

	@Test
	public void goodLoginLandsOnTheMainScreenWithTheVehiclesStored() {
		ActivityTabHost main = logIn();
		idleUntil("the tabs", () -> main.findViewById(android.R.id.tabs) != null && main.tabhost != null);
		assertEquals(101, VozidloMeta.getVybraneVozidlo().ID);
	}
}
