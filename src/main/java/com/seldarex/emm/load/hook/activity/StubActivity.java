/*
 * Declares an AppCompatActivity subclass with no members of its own.
 */
package com.seldarex.emm.load.hook.activity;

import android.support.v7.app.AppCompatActivity;

public class StubActivity extends AppCompatActivity {

}
