/*
 * Handles a card's overflow button. onClick builds a popup menu whose items are shown or hidden by
 * the animation's state, such as whether it is local, already downloaded or a favorite.
 * onMenuItemClick then runs the chosen action. That can be installing, downloading, changing
 * favorites and announcing it on the EventBus, exporting to GIF through BootToGifService, or
 * deleting. The context saved in onClick is reused by the actions, so they depend on onClick
 * having run first.
 */
package com.jrummyapps.bootanimations.listeners;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.services.BootToGifService;
import com.jrummyapps.bootanimations.utils.BootAnimationInstaller;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;
import com.jrummyapps.bootanimations.utils.DeleteAnimationTask;
import com.jrummyapps.bootanimations.utils.Favorites;

import org.greenrobot.eventbus.EventBus;

/**
 * The card's menu: install, download, add to or remove from favorites, export as GIF (when the
 * zip is on disk) and delete (local animations).
 */
public class BootAnimationPopupListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

  private final BootAnimation animation;
  /**
   * Captured in onClick; the install and export actions need it, and they can only run after that
   * popup has been shown.
   */
  private Context context;

  public BootAnimationPopupListener(BootAnimation animation) {
    this.animation = animation;
  }

  @Override
  public void onClick(View v) {
    context = v.getContext();
    PopupMenu popupMenu = new PopupMenu(context, v);
    popupMenu.inflate(R.menu.bootani__popup_animation);
    Menu menu = popupMenu.getMenu();
    boolean favorite = Favorites.getInstance().isFavorite(animation);
    boolean onDisk = animation.getZip().exists();
    // Download is offered only for a remote animation whose zip is not yet on disk.
    menu.findItem(R.id.action_download).setVisible(!animation.isLocal() && !onDisk);
    menu.findItem(R.id.action_add_favorite).setVisible(!favorite);
    menu.findItem(R.id.action_remove_favorite).setVisible(favorite);
    // Export needs the zip on disk, since the GIF is rendered from it.
    menu.findItem(R.id.action_export_gif).setVisible(onDisk);
    menu.findItem(R.id.action_delete).setVisible(animation.isLocal());
    popupMenu.setOnMenuItemClickListener(this);
    popupMenu.show();
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_install:
        // Whether to back up the current animation first follows the user's setting here, with no
        // confirmation screen.
        BootAnimationInstaller.install(context, animation, BootAnimationUtils.shouldBackup());
        return true;
      case R.id.action_download:
        BootAnimationUtils.downloadBootAnimation(animation);
        return true;
      case R.id.action_add_favorite:
        Favorites.getInstance().add(animation).saveAsync();
        // The event lets open lists refresh their favorite state; the save itself runs
        // asynchronously.
        EventBus.getDefault().post(new Favorites.FavoriteEvent(animation));
        return true;
      case R.id.action_remove_favorite:
        Favorites.getInstance().remove(animation).saveAsync();
        EventBus.getDefault().post(new Favorites.FavoriteEvent(animation));
        return true;
      case R.id.action_export_gif:
        LocalFile gif = animation.getGif();
        gif.getParentFile().mkdirs();
        // A missing fps falls back to 10; the parent folder is created beforehand so the service
        // can write the GIF there.
        BootToGifService.start(context, animation.getZip(), gif, animation.fps == null ? 10 : animation.fps, 10, true);
        return true;
      case R.id.action_delete:
        new DeleteAnimationTask(animation).execute();
        return true;
    }
    // Items not handled above, and any menu item without a case, report unhandled.
    return false;
  }
}
