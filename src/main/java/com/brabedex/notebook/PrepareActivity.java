/*
 * Declares an activity that has no members of its own.
 */
package com.brabedex.notebook;

import android.app.Activity;

public class PrepareActivity extends Activity{

}
