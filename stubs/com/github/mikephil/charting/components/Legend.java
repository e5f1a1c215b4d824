// Stand-in for MPAndroidChart 2.1.x Legend (the app only switches it off; it is not drawn).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
