/*
 * Carries one Android Intent in a public field, null until assigned.
 */
package com.bravizo.reader.model.eventbus;

import android.content.Intent;

public class IntentEventC {
    public Intent intent;
}
