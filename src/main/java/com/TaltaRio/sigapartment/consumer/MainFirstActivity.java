/*
 * Shows a consent screen with links to the service agreement and the privacy policy, then moves on
 * to MainActivity. A flag in the "mainFirst" preferences is set only when the user taps next, and
 * it makes later launches skip straight to MainActivity. Tapping cancel closes the screen without
 * setting the flag, so the consent screen appears again on the next launch.
 */
package com.TaltaRio.sigapartment.consumer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class MainFirstActivity extends Activity {
  TextView tvMessage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_first);
    SharedPreferences mainFirst = getSharedPreferences("mainFirst", MODE_PRIVATE);
    // Despite its name, isFirst is true once consent has been given; the default of false marks a
    // first launch.
    boolean isFirst = mainFirst.getBoolean("isFirst", false);
    if (isFirst) {
      Intent intent = new Intent(MainFirstActivity.this, MainActivity.class);
      startActivity(intent);
      // Transition animations are turned off, so the skip looks like MainActivity opening
      // directly.
      overridePendingTransition(0, 0);
      finish();
    } else {
      setView();
    }
  }

  private void setView() {
    tvMessage = findViewById(R.id.tvMessage);
    findViewById(R.id.next).setOnClickListener(view -> {
      SharedPreferences mainFirst = getSharedPreferences("mainFirst", MODE_PRIVATE);
      SharedPreferences.Editor edit = mainFirst.edit();
      edit.putBoolean("isFirst", true);
      // commit writes synchronously, so the flag is stored before this activity finishes.
      edit.commit();
      Intent intent = new Intent(MainFirstActivity.this, MainActivity.class);
      startActivity(intent);
      overridePendingTransition(0, 0);
      finish();
    });
    findViewById(R.id.cancel).setOnClickListener(view -> {
      finish();
    });
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("亲爱的用户，为了更好地保护您的权利，同时遵守相关的监管要求。我们将通过《隐私政策》向您说明我们如何收集、存储、保护和使用您的信息。\n\n请您务必审慎阅读、充分理解。\n查看");

    // The span covers characters 0 to 6, exactly 《服务协议》, and leaves the trailing 及 as plain text.
    SpannableString spannableString1 = new SpannableString("《服务协议》及");
    spannableString1.setSpan(new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        Intent i = new Intent(MainFirstActivity.this, WebViewActivity.class);
        i.putExtra("url", "http://portal.example:9701/#/privacypolicy");
        i.putExtra("title", "服务协议");
        MainFirstActivity.this.startActivity(i);

      }

      @Override
      public void updateDrawState(@NonNull TextPaint ds) {
        // Only the color is set and super is not called, so the link is drawn blue without the
        // default underline.
        ds.setColor(0xFF4478EF);
      }

    }, 0, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    spannableStringBuilder.append(spannableString1);

    SpannableString spannableString2 = new SpannableString("《隐私政策》");

    spannableString2.setSpan(new ClickableSpan() {
      @Override
      public void onClick(@NonNull View view) {
        Intent i = new Intent(MainFirstActivity.this, WebViewActivity.class);
        i.putExtra("url", "http://portal.example:9701/#/personalprivacypolicy");
        i.putExtra("title", "隐私政策");
        MainFirstActivity.this.startActivity(i);

      }

      @Override
      public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(0xFF4478EF);
      }

    }, 0, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

    spannableStringBuilder.append(spannableString2);

    tvMessage.setText(spannableStringBuilder);

    // LinkMovementMethod is needed for taps to reach the ClickableSpans. The transparent highlight
    // hides the tap background.
    tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
    tvMessage.setHighlightColor(Color.TRANSPARENT);


  }
}
