/*
 * Gives the login screen typed access to its views: inflate builds the activity_login layout, and
 * bind looks up each required child by id. The root must be a ScrollView, and all nineteen
 * children must exist. If one is absent, bind throws a NullPointerException naming the first
 * missing view. A layout change that drops or renames an id therefore fails when the screen is
 * created, not at first use. Instances come only from inflate or bind, because the constructor is
 * private.
 */
package com.sydafen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydafen.app.R;

/**
 * Holds typed references to the views of R.layout.activity_login. bind either fills every field or
 * throws.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnConnectM3u;

  @NonNull
  public final Button btnConnectXtream;

  @NonNull
  public final Button btnCopyDeviceKey;

  /**
   * Copies the text shown in tvMac to the clipboard and confirms with the toast "MAC address
   * copied".
   */
  @NonNull
  public final Button btnCopyMac;

  /**
   * Starts an ACTION_VIEW intent.
   */
  @NonNull
  public final Button btnOpenPortal;

  /**
   * Used when the portal cannot be reached; the status text then asks the user to press it.
   */
  @NonNull
  public final Button btnReload;

  /**
   * Holds both login forms and stays GONE while the device is not activated on the portal.
   */
  @NonNull
  public final LinearLayout formsContainer;

  /**
   * Empty input is reported through this field's own error text rather than through tvError.
   */
  @NonNull
  public final EditText inputM3uUrl;

  @NonNull
  public final EditText inputPassword;

  /**
   * A trailing slash typed here is not kept in the saved server URL.
   */
  @NonNull
  public final EditText inputServer;

  @NonNull
  public final EditText inputUsername;

  @NonNull
  public final LinearLayout m3uForm;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Selecting tab 1 shows xtreamForm and hides m3uForm.
   */
  @NonNull
  public final TabLayout tabLayout;

  /**
   * Its text starts with CHECKING until the portal has answered; callers wait for that prefix to
   * disappear before reading the screen.
   */
  @NonNull
  public final TextView tvActivationStatus;

  /**
   * Shows six uppercase hex digits.
   */
  @NonNull
  public final TextView tvDeviceKey;

  /**
   * Becomes VISIBLE when a connection or login attempt fails.
   */
  @NonNull
  public final TextView tvError;

  /**
   * Shows six colon-separated uppercase hex pairs, such as 0A:1B:2C:3D:4E:5F.
   */
  @NonNull
  public final TextView tvMac;

  @NonNull
  public final LinearLayout xtreamForm;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull Button btnConnectM3u, @NonNull
      Button btnConnectXtream, @NonNull Button btnCopyDeviceKey, @NonNull Button btnCopyMac,
      @NonNull Button btnOpenPortal, @NonNull Button btnReload, @NonNull LinearLayout
      formsContainer, @NonNull EditText inputM3uUrl, @NonNull EditText inputPassword, @NonNull
      EditText inputServer, @NonNull EditText inputUsername, @NonNull LinearLayout m3uForm, @NonNull
      ProgressBar progressBar, @NonNull TabLayout tabLayout, @NonNull TextView tvActivationStatus,
      @NonNull TextView tvDeviceKey, @NonNull TextView tvError, @NonNull TextView tvMac, @NonNull
      LinearLayout xtreamForm) {
    this.rootView = rootView;
    this.btnConnectM3u = btnConnectM3u;
    this.btnConnectXtream = btnConnectXtream;
    this.btnCopyDeviceKey = btnCopyDeviceKey;
    this.btnCopyMac = btnCopyMac;
    this.btnOpenPortal = btnOpenPortal;
    this.btnReload = btnReload;
    this.formsContainer = formsContainer;
    this.inputM3uUrl = inputM3uUrl;
    this.inputPassword = inputPassword;
    this.inputServer = inputServer;
    this.inputUsername = inputUsername;
    this.m3uForm = m3uForm;
    this.progressBar = progressBar;
    this.tabLayout = tabLayout;
    this.tvActivationStatus = tvActivationStatus;
    this.tvDeviceKey = tvDeviceKey;
    this.tvError = tvError;
    this.tvMac = tvMac;
    this.xtreamForm = xtreamForm;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout_ attributes on the root are not resolved against any
   * container, and the view is left for the caller (for example, setContentView) to place.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. Attaching would make inflate return the parent, so bind would
    // search and cast the wrong root. When attachToParent is true, the view is added separately
    // afterwards.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set just before each lookup, so after a break it holds the first missing view. Lookups
    // run in the order written below.
    missingId: {
      id = R.id.btnConnectM3u;
      Button btnConnectM3u = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectM3u == null) {
        break missingId;
      }

      id = R.id.btnConnectXtream;
      Button btnConnectXtream = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectXtream == null) {
        break missingId;
      }

      id = R.id.btnCopyDeviceKey;
      Button btnCopyDeviceKey = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyDeviceKey == null) {
        break missingId;
      }

      id = R.id.btnCopyMac;
      Button btnCopyMac = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyMac == null) {
        break missingId;
      }

      id = R.id.btnOpenPortal;
      Button btnOpenPortal = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPortal == null) {
        break missingId;
      }

      id = R.id.btnReload;
      Button btnReload = ViewBindings.findChildViewById(rootView, id);
      if (btnReload == null) {
        break missingId;
      }

      id = R.id.formsContainer;
      LinearLayout formsContainer = ViewBindings.findChildViewById(rootView, id);
      if (formsContainer == null) {
        break missingId;
      }

      id = R.id.inputM3uUrl;
      EditText inputM3uUrl = ViewBindings.findChildViewById(rootView, id);
      if (inputM3uUrl == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      EditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.inputServer;
      EditText inputServer = ViewBindings.findChildViewById(rootView, id);
      if (inputServer == null) {
        break missingId;
      }

      id = R.id.inputUsername;
      EditText inputUsername = ViewBindings.findChildViewById(rootView, id);
      if (inputUsername == null) {
        break missingId;
      }

      id = R.id.m3uForm;
      LinearLayout m3uForm = ViewBindings.findChildViewById(rootView, id);
      if (m3uForm == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tvActivationStatus;
      TextView tvActivationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvActivationStatus == null) {
        break missingId;
      }

      id = R.id.tvDeviceKey;
      TextView tvDeviceKey = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceKey == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvMac;
      TextView tvMac = ViewBindings.findChildViewById(rootView, id);
      if (tvMac == null) {
        break missingId;
      }

      id = R.id.xtreamForm;
      LinearLayout xtreamForm = ViewBindings.findChildViewById(rootView, id);
      if (xtreamForm == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; if it is not, this throws
      // ClassCastException.
      return new ActivityLoginBinding((ScrollView) rootView, btnConnectM3u, btnConnectXtream,
          btnCopyDeviceKey, btnCopyMac, btnOpenPortal, btnReload, formsContainer, inputM3uUrl,
          inputPassword, inputServer, inputUsername, m3uForm, progressBar, tabLayout,
          tvActivationStatus, tvDeviceKey, tvError, tvMac, xtreamForm);
    }
    // Reached only through a break, with id still holding the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
