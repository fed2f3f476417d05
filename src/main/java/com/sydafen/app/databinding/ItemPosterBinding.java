/*
 * Wraps the item_poster layout so callers reach its poster image, title text and favorite button
 * as typed fields. Both inflate methods build the view tree and pass it to bind, which finds each
 * child by ID and returns a binding that holds the root and all three children.
 */
package com.sydafen.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydafen.app.R;

public final class ItemPosterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnFavorite;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final TextView tvTitle;

  private ItemPosterBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnFavorite,
      @NonNull ImageView ivPoster, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnFavorite = btnFavorite;
    this.ivPoster = ivPoster;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is neither attached nor given layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that bind receives the item view itself; a non-null
    // parent only supplies layout params, and it must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so after a break it holds the first missing ID, checked in the
    // order btnFavorite, ivPoster, tvTitle.
    missingId: {
      id = R.id.btnFavorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new ItemPosterBinding((LinearLayout) rootView, btnFavorite, ivPoster, tvTitle);
    }
    // The numeric ID is turned into its resource name so that the exception says which child the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
