// Stand-in for RxLifecycle's components (com.trello.rxlifecycle2), whose served build extends the old
// support library: a plain androidx AppCompatActivity, since the app only extends it.
package com.trello.rxlifecycle2.components.support;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Unlike RxLifecycle's class, this offers no lifecycle() or bindToLifecycle().
 */
public class RxAppCompatActivity extends AppCompatActivity {
}
