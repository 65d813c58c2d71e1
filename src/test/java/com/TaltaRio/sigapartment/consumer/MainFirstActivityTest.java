/*
 * Tests for the first-launch consent screen. MainFirstActivity shows agreement text with two
 * links. Clicking next stores consent as isFirst in the mainFirst preferences, and every later
 * launch then goes straight to MainActivity and finishes. Cancel finishes without storing anything
 * or starting another screen. Each link opens WebViewActivity with url and title extras, which the
 * page uses for its title and its WebView.
 */
package com.TaltaRio.sigapartment.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainFirstActivityTest {

  /**
   * Reads the stored consent with false as the default, so an absent key counts as not agreed.
   */
  private static boolean agreed() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("mainFirst", Context.MODE_PRIVATE).getBoolean("isFirst", false);
  }

  @Test
  public void firstLaunchAsksConsentAndAgreeOpensMainActivity() {
    MainFirstActivity activity = Robolectric.setupActivity(MainFirstActivity.class);
    String text = ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString();
    // A screen that is not finishing is still waiting for the user's choice.
    assertTrue(text.contains("《服务协议》及") && text.endsWith("《隐私政策》"));
    assertFalse(activity.isFinishing());

    activity.findViewById(R.id.next).performClick();
    assertTrue(agreed());
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());

    // A second launch in the same test sees the stored flag and forwards at once, without any
    // click.
    MainFirstActivity again = Robolectric.setupActivity(MainFirstActivity.class);
    assertEquals(MainActivity.class.getName(),
        shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    assertTrue(again.isFinishing());
  }

  @Test
  public void cancelClosesAndNextLaunchAsksAgain() {
    MainFirstActivity activity = Robolectric.setupActivity(MainFirstActivity.class);
    activity.findViewById(R.id.cancel).performClick();
    assertTrue(activity.isFinishing());
    assertFalse(agreed());
    // No activity was started, so getNextStartedActivity returns null.
    assertEquals(null, shadowOf(activity).getNextStartedActivity());

    // Nothing was stored, so a fresh launch stays open and asks again.
    ActivityController<MainFirstActivity> next = Robolectric.buildActivity(MainFirstActivity.class).setup();
    assertFalse(next.get().isFinishing());
  }

  @Test
  public void eachLinkOpensWebViewActivityWithItsUrlAndTitle() {
    MainFirstActivity activity = Robolectric.setupActivity(MainFirstActivity.class);
    TextView message = activity.findViewById(R.id.tvMessage);
    Spanned text = (Spanned) message.getText();
    ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
    // Exactly two clickable spans are expected, and the loop matches them in the order of the
    // expected table.
    assertEquals(2, links.length);
    String[][] expected = {
        {"http://portal.example:9701/#/privacypolicy", "服务协议"},
        {"http://portal.example:9701/#/personalprivacypolicy", "隐私政策"}};
    for (int i = 0; i < 2; i++) {
      // Calling onClick on a span with the message view starts the page without a touch event.
      links[i].onClick(message);
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
      assertEquals(expected[i][0], intent.getStringExtra("url"));
      assertEquals(expected[i][1], intent.getStringExtra("title"));

      // The page is built from the intent the link produced, so the check covers both how the link
      // fills the extras and how WebViewActivity reads them.
      WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
      assertEquals(expected[i][1], page.getTitle().toString());
      // The WebView is taken as the first child of the content view, which expects WebViewActivity
      // to set it as its content.
      WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
      assertEquals(expected[i][0], shadowOf(webView).getLastLoadedUrl());
    }
  }
}
