/*
 * Lifecycle hooks that do nothing by default, so a controller overrides only the steps it needs.
 * The owning activity must forward each call itself, as LoginRequiredActivity does with onCreate
 * and onActivityResult.
 */
package com.norrofen.job.ui.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Logic that follows the lifecycle of the Activity that holds it.
 */
public abstract class BaseController {

	protected Activity activity;

	public BaseController(Activity activity) {
		this.activity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onBackPressed() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
