/*
 * Activity that only inflates the activity_main layout; super.onCreate runs first so
 * AppCompatActivity finishes its own setup before the content view is set.
 */
package minovik.tech.util;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

    }
}
