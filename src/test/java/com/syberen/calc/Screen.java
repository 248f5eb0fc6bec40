package com.syberen.calc;

import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: starts MainActivity as a fresh process would, then clicks its views by id name
 * ("long:ID" long-clicks, "back" presses back, "rotate" recreates it turned) and types hardware
 * keys, letting the main looper run after each step so that animations finish.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Screen
{
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void launch()
	{
		// A new process starts with CalcState's initial values; tests share one class loader.
		CalcState.firstCreation = true;
		CalcState.startNewNumber = true;
		CalcState.errorState = false;
		CalcState.resultShown = false;
		CalcState.bitPanelOpen = false;
		CalcState.modePanelOpen = false;
		CalcState.panelAnimating = false;
		CalcState.updatingToggles = false;
		CalcState.openParentheses = 0;
		CalcState.firstEntry = null;
		CalcState.secondEntry = null;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	protected void press(String... items)
	{
		for (String item : items)
		{
			if (item.isEmpty())
				continue;
			if (item.equals("back"))
				activity.onBackPressed();
			else if (item.equals("rotate"))
			{
				RuntimeEnvironment.setQualifiers(RuntimeEnvironment.getQualifiers().contains("-port-") ? "+land" : "+port");
				controller.recreate();
				activity = controller.get();
			}
			else if (item.startsWith("long:"))
				view(item.substring(5)).performLongClick();
			else
				view(item).performClick();
			idle();
		}
	}

	/**
	 * Types each token's characters as hardware keys; the tokens DEL and ENTER are those keys.
	 */
	protected void keys(String tokens)
	{
		for (String token : tokens.split(" "))
		{
			if (token.equals("DEL") || token.equals("ENTER"))
			{
				int code = token.equals("DEL") ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_ENTER;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			else if (!token.isEmpty())
				for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(token.toCharArray()))
					activity.dispatchKeyEvent(event);
			idle();
		}
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected View view(String idName)
	{
		return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
	}

	protected String text(String idName)
	{
		return ((TextView) view(idName)).getText().toString();
	}
}
