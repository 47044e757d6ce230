package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompat activity, so each screen can use a Toolbar as its action
 * bar and register for activity results.
 */
public class BaseActivity extends AppCompatActivity {
}
