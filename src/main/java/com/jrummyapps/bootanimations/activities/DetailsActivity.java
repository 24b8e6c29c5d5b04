/*
 * Details screen for one boot animation, built on AnimationDetailActivity: it supplies the layout
 * and loadBootAnimation, and uses the inherited bootAnimation, loadFailed, EXTRA_ANIMATION and
 * REQUEST_CONFIRM_INSTALL. The animation comes from a parcelable extra or from a file named by the
 * launching intent. onCreate lists its metadata in a RecyclerView through MetadataItem rows and
 * MetadataAdapter. The floating button opens ConfirmInstallActivity for a result. onStart and
 * onStop start and end a Firebase App Indexing view action and launch AnimationIndexingService
 * with the animation's name.
 */
package com.jrummyapps.bootanimations.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.files.IntentFiles;
import com.jrummyapps.android.transitions.TransitionUtils;
import com.jrummyapps.android.util.ArrayUtils;
import com.jrummyapps.android.util.DateFormats;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.widget.jazzylistview.JazzyRecyclerViewScrollListener;
import com.jrummyapps.bootanimations.exceptions.BootAnimationException;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.services.AnimationIndexingService;
import com.jrummyapps.bootanimations.utils.TextViewHolder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DetailsActivity extends AnimationDetailActivity {

  RecyclerView recyclerView;
  FloatingActionButton fab;

  @Override
  protected BootAnimation loadBootAnimation(Bundle savedInstanceState) throws BootAnimationException {
    // A parcelled animation in the extras is used as it is; otherwise the animation is parsed from
    // the file in the intent, and BootAnimation.from may throw BootAnimationException.
    if (getIntent().hasExtra(EXTRA_ANIMATION)) {
      return getIntent().getExtras().getParcelable(EXTRA_ANIMATION);
    }
    return BootAnimation.from(IntentFiles.getFileFromIntent(getIntent()));
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.bootani__activity_details;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every step below reads bootAnimation or its views, so all of it is skipped when loading
    // failed.
    if (!loadFailed) {
      fab = findView(R.id.floating_action_button);
      recyclerView = findView(R.id.recyclerview);


      // Shared-element transitions need Lollipop or later, and the button is revealed only once
      // that transition ends.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
          && getWindow().getSharedElementEnterTransition() != null) {
        getWindow().getSharedElementEnterTransition().addListener(new TransitionUtils.TransitionListenerAdapter() {
          @Override
          public void onTransitionEnd(Transition transition) {
            fab.show();
          }
        });
      }

      // Fallback in case the enter transition never ends.
      fab.postDelayed(new Runnable() {
        @Override
        public void run() {
          // The isShown check avoids a second show when the transition listener has already
          // revealed the button.
          if (!fab.isShown()) {
            fab.show();
          }
        }
      }, 500);

      fab.setOnClickListener(fabClickListener);

      JazzyRecyclerViewScrollListener animator = new JazzyRecyclerViewScrollListener();
      // Only rows scrolling into view for the first time slide in; rows seen before appear without
      // the effect.
      animator.setOnlyAnimateNewItems(true);
      animator.setTransitionEffect(JazzyRecyclerViewScrollListener.SLIDE_IN);
      recyclerView.addOnScrollListener(animator);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      recyclerView.setHasFixedSize(true);
      List<MetadataItem> metadata = buildMetadata();
      MetadataAdapter adapter = new MetadataAdapter(metadata);
      recyclerView.setAdapter(adapter);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // bootAnimation is null when loading failed, and then neither indexing nor the service runs.
    if (bootAnimation != null) {
      startAnimationService();
      FirebaseUserActions.getInstance().start(createAppIndexAction());
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (bootAnimation != null) {
      // The ended action is rebuilt from the same name and address as the one passed to start in
      // onStart, so it matches it.
      FirebaseUserActions.getInstance().end(createAppIndexAction());
    }
  }

  private List<MetadataItem> buildMetadata() {
    List<MetadataItem> metadata = new ArrayList<>();
    metadata.add(new MetadataItem(R.string.name, bootAnimation.name));
    // Category, date added and download count appear only for remote animations; a local one gets
    // a last-modified date and time instead.
    if (!bootAnimation.isLocal()) {
      metadata.add(new MetadataItem(R.string.category, bootAnimation.category));
    }
    metadata.add(new MetadataItem(R.string.dimensions, bootAnimation.getDimensions()));
    metadata.add(new MetadataItem(R.string.frames_per_second, String.valueOf(bootAnimation.fps)));
    metadata.add(new MetadataItem(R.string.frame_count, String.valueOf(bootAnimation.imageCount)));
    metadata.add(new MetadataItem(R.string.has_sound, String.valueOf(bootAnimation.hasSound)));
    metadata.add(
        new MetadataItem(R.string.image_type, bootAnimation.imageSuffix.toUpperCase(Locale.ENGLISH)));
    metadata.add(new MetadataItem(R.string.file_size, FileUtils.formatSize(bootAnimation.size)));
    metadata.add(new MetadataItem(R.string.md5, bootAnimation.md5));
    if (bootAnimation.isLocal()) {
      metadata.add(
          new MetadataItem(R.string.last_modified, DateFormats.getDateTimeFormat().format(bootAnimation.dateAdded)));
    } else {
      metadata
          .add(new MetadataItem(R.string.date_added, DateFormats.getDateFormat().format(bootAnimation.dateAdded)));
      metadata.add(new MetadataItem(R.string.downloads,
          NumberFormat.getInstance().format(bootAnimation.downloadCount)));
    }
    if (!ArrayUtils.isEmpty(bootAnimation.tags)) {
      // The builder starts with the first tag and each further tag is prefixed with ", ", so
      // ["retro", "neon"] becomes "retro, neon" with no leading separator.
      StringBuilder tags = new StringBuilder(bootAnimation.tags[0]);
      for (int i = 1; i < bootAnimation.tags.length; i++) {
        tags.append(", ").append(bootAnimation.tags[i]);
      }
      metadata.add(new MetadataItem(R.string.tags, tags.toString()));
    }
    return metadata;
  }

  private Action createAppIndexAction() {
    return Actions.newView(bootAnimation.name,
        "http://bootanimations.example/animations/" + Uri.encode(bootAnimation.name));
  }

  private void startAnimationService() {
    Intent service = new Intent();
    service.setClass(this, AnimationIndexingService.class);
    // The service receives only the animation's name, under the key "animation_name".
    service.putExtra("animation_name", bootAnimation.name);
    startService(service);
  }

  private final View.OnClickListener fabClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The animation is passed as the extra that ConfirmInstallActivity returns in its result,
      // along with the inherited request code.
      startActivityForResult(new Intent(DetailsActivity.this, ConfirmInstallActivity.class)
          .putExtra(ConfirmInstallActivity.EXTRA_BOOT_ANIMATION, bootAnimation), REQUEST_CONFIRM_INSTALL);
    }
  };

  /**
   * One row of the details list: a string resource for the label and an already formatted value.
   */
  protected static class MetadataItem {

    int labelResId;
    String value;

    MetadataItem(int labelResId, String value) {
      this.labelResId = labelResId;
      this.value = value;
    }
  }

  protected static class MetadataAdapter extends RecyclerView.Adapter<TextViewHolder> {

    /**
     * Rows map one to one to this list in order, so its size is the item count and each position
     * indexes it directly.
     */
    private final List<MetadataItem> items;

    MetadataAdapter(List<MetadataItem> items) {
      this.items = items;
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.bootani__item_metadata, parent, false);
      return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
      MetadataItem item = items.get(position);
      // The label is set from a string resource and the value as plain text.
      holder.setTextResAt(R.id.name, item.labelResId);
      holder.setTextAt(R.id.value, item.value);
    }

    @Override
    public int getItemCount() {
      return items.size();
    }
  }
}
