package com.syberen.calc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.FileOutputStream;

/**
 * Works the calculator from the command line (see README): -Dpress clicks views by id name,
 * -Dkeys types hardware keys; then it prints each row and writes the screen to target/screen.png.
 * Not a test: surefire's default includes leave it out.
 */
public class Start extends Screen
{
	@Test
	public void run() throws Exception
	{
		press(System.getProperty("press", "").split(","));
		keys(System.getProperty("keys", ""));

		for (String row : new String[] {"hex", "dec", "oct", "bin"})
			System.out.println(text(row + "Title") + "  " + text(row + "Out").replace("\n", " / ")
					+ "  [" + text(row + "History") + "]");

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
