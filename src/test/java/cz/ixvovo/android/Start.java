package cz.ixvovo.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start in its host, Robolectric (not a test; run it with the README's start
 * command): the server replacement, LaunchActivity, ActivityLogin's own fields and button, then
 * the main screen and optionally one tab. After each step it prints the texts the screen shows and
 * saves a picture of it under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHarness {

	@Test
	public void run() throws Exception {
		ActivityLogin login = start();
		show("1-login", login);
		typeLogin(login, System.getProperty("start.user", "novak"), System.getProperty("start.password", "heslo123"));
		ActivityTabHost main = next(ActivityTabHost.class);
		idleFor(3000);
		show("2-main", main);
		String tab = System.getProperty("start.tab");
		if (tab != null) {
			main.tabhost.setCurrentTab(Integer.parseInt(tab));
			idleFor(3000);
			show("3-tab-" + tab, main);
		}
	}

	private static void show(String step, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + step + " (" + activity.getClass().getSimpleName() + ")" + texts);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, step + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n   ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
