/*
 * Hands GIFs and zips to the app the way other apps do (file URIs, content URIs served by a
 * provider in this class, media document URIs) and checks GifToBootActivity, GifToBootDialog,
 * GifToBootService and DetailsActivity. open() first checks that the manifest routes the intent to
 * GifToBootActivity; the activity fills its fields in the background, so tests poll with
 * waitUntil, which idles the main looper on each round. Robolectric only records started services,
 * so startedService takes the recorded intent and the test builds and drains the service itself.
 * writeGif, waitUntil and startedService are static so BootToGifTest can use them too.
 */
package com.jrummyapps.bootanimations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.UriFileResolver;
import com.jrummyapps.bootanimations.activities.DetailsActivity;
import com.jrummyapps.bootanimations.activities.GifToBootActivity;
import com.jrummyapps.bootanimations.dialogs.GifToBootDialog;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.activities.BackupsActivityTest;
import com.jrummyapps.bootanimations.services.GifToBootService;
import com.jrummyapps.bootanimations.utils.TextViewHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A GIF opened from another app becomes a boot animation zip through GifToBootActivity. */
@RunWith(RobolectricTestRunner.class)
public class GifToBootTest {

  private Application app;
  private File dir;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Download under external storage is created before each test so GIFs and zips can be written
    // there.
    dir = new File(Environment.getExternalStorageDirectory(), "Download");
    dir.mkdirs();
  }

  /** Writes a GIF of 40x30 frames, each with its own colour, shown 80 ms each. */
  static File writeGif(File file, int frames) throws IOException {
    // prepareWriteSequence lets the writer put several frames into one GIF.
    ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
      writer.setOutput(out);
      writer.prepareWriteSequence(null);
      for (int i = 0; i < frames; i++) {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // Each frame gets its own colour: frame 0 is 0x3060C0, frame 1 0x7070C0, frame 2 0xB080C0.
        for (int p = 0; p < 40 * 30; p++) image.setRGB(p % 40, p / 40, 0x3060C0 + i * 0x401000);
        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
        IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
        gce.setAttribute("disposalMethod", "none");
        gce.setAttribute("userInputFlag", "FALSE");
        gce.setAttribute("transparentColorFlag", "FALSE");
        // GIF delay times are in hundredths of a second, so 8 is 80 ms a frame.
        gce.setAttribute("delayTime", "8");
        gce.setAttribute("transparentColorIndex", "0");
        root.appendChild(gce);
        // Merges the control extension into the frame's default metadata, so the delay is stored
        // with that frame.
        meta.setFromTree("javax_imageio_gif_image_1.0", root);
        writer.writeToSequence(new IIOImage(image, null, meta), null);
      }
      // Closes the sequence by writing the GIF trailer before the stream is closed.
      writer.endWriteSequence();
    }
    return file;
  }

  /** Opens the file the way another app hands it over, after checking the manifest routes it here. */
  private ActivityController<GifToBootActivity> open(File file) {
    return open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/gif"));
  }

  private ActivityController<GifToBootActivity> open(Intent intent) {
    List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(intent, 0);
    // Only the first resolving activity is checked, so another handler listed after it would not
    // fail the test.
    assertEquals(GifToBootActivity.class.getName(), handlers.get(0).activityInfo.name);
    return Robolectric.buildActivity(GifToBootActivity.class, intent).setup();
  }

  static void waitUntil(Callable<Boolean> condition) throws Exception {
    // A 20-second deadline.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      // Idling the main looper each round runs what background work has posted, which is how the
      // fields get filled.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) return;
      if (System.currentTimeMillis() > end) fail("timed out");
      // The short sleep gives background threads time to make progress between checks.
      Thread.sleep(10);
    }
  }

  /** The next intent the app started for {@code service}; null if there is none. */
  static Intent startedService(Class<?> service) {
    Intent intent;
    do {
      // Each call takes one recorded intent off the queue, so intents for other services are
      // consumed here and later calls will not see them.
      intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    } while (intent != null && !service.getName().equals(intent.getComponent().getClassName()));
    // Null once the queue runs out without a match.
    return intent;
  }

  /** Whether an ObjectAnimator on {@code view} is running, e.g. Techniques.SHAKE. */
  private static boolean isShaking(View view) throws Exception {
    // AnimationHandler is not public API and is reached by reflection; an ObjectAnimator in its
    // callback list that targets the view counts as running.
    Object handler = ReflectionHelpers.callStaticMethod(Class.forName("android.animation.AnimationHandler"), "getInstance");
    for (Object callback : (List<?>) ReflectionHelpers.getField(handler, "mAnimationCallbacks")) {
      if (callback instanceof ObjectAnimator && ((ObjectAnimator) callback).getTarget() == view) return true;
    }
    return false;
  }

  private static String text(Activity activity, int id) {
    return ((EditText) activity.findViewById(id)).getText().toString();
  }

  private GifToBootActivity openFilled(File gif) throws Exception {
    final GifToBootActivity activity = open(gif).get();
    // A non-empty file name field marks that the background fill has finished.
    waitUntil(() -> !text(activity, R.id.filename_edit_text).isEmpty());
    return activity;
  }

  @Test
  public void fieldsAreFilledFromTheGif() throws Exception {
    File gif = writeGif(new File(dir, "party.gif"), 3);
    // An existing party.zip makes the suggested name party-1.zip.
    new File(dir, "party.zip").createNewFile();

    GifToBootActivity activity = openFilled(gif);

    assertEquals(dir.getAbsolutePath(), text(activity, R.id.export_directory_edit_text));
    // The suggested name is the GIF's name with a .zip extension, plus a -1 suffix when that name
    // is already taken.
    assertEquals("party-1.zip", text(activity, R.id.filename_edit_text));
    assertEquals("80", text(activity, R.id.fps_edit_text));
    assertEquals("0", text(activity, R.id.delay_edit_text));
  }

  @Test
  public void emptyFieldShakesAndStartsNothing() throws Exception {
    GifToBootActivity activity = openFilled(writeGif(new File(dir, "party.gif"), 3));
    EditText fps = (EditText) activity.findViewById(R.id.fps_edit_text);
    // Clearing one required field is enough to stop the create step.
    fps.setText("");

    activity.findViewById(R.id.create).performClick();
    assertTrue(isShaking(fps));
    // Nothing was started for the service, so the create step stopped before starting it.
    assertNull(startedService(GifToBootService.class));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void createWritesAZipThatOpensInDetails() throws Exception {
    GifToBootActivity activity = openFilled(writeGif(new File(dir, "party.gif"), 3));

    activity.findViewById(R.id.create).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent started = startedService(GifToBootService.class);
    ServiceController<GifToBootService> service =
        Robolectric.buildService(GifToBootService.class, started).create().startCommand(0, 1);
    // Draining the service's looper runs the whole conversion before the zip is read.
    shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();

    // No party.zip existed when this test's fields were filled, so the name needs no suffix.
    File zip = new File(dir, "party.zip");
    BootAnimation animation = BootAnimation.from(new LocalFile(zip));
    assertEquals(3, (int) animation.imageCount);
    // 1000 / 80 = 12.5, which the zip records as 13.
    assertEquals(13, (int) animation.fps); // 80 ms a frame

    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> notifications = shadowOf(nm).getAllNotifications();
    assertEquals(1, notifications.size());
    // The notification's content intent opens DetailsActivity for the new zip.
    Intent details = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
    assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
    DetailsActivity detailsActivity = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
    // The details screen reads the zip without showing its error view and shows one preview.
    assertNotEquals(View.VISIBLE, detailsActivity.findViewById(R.id.error).getVisibility());
    assertEquals(1, ((ViewGroup) detailsActivity.findViewById(R.id.preview)).getChildCount());

    // a second conversion's notification opens its own zip
    File again = new File(dir, "again.zip");
    // The same start intent is reused with only the destination replaced; the cast picks the
    // Parcelable overload of putExtra.
    started.putExtra(GifToBootService.DEST_FILE_KEY, (Parcelable) new LocalFile(again));
    service = Robolectric.buildService(GifToBootService.class, started).create().startCommand(0, 1);
    shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
    List<String> opened = new ArrayList<>();
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      // Each notification's saved intent carries its zip as a serializable file extra.
      opened.add(((File) shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("com.jrummyapps.FILE")).getPath());
    }
    // Both paths must be present, so the second notification neither replaced the first nor points
    // at the first zip.
    assertTrue(opened.toString(), opened.contains(again.getPath()) && opened.contains(zip.getPath()));
  }

  /** Shares files of the external storage as FileProvider does: a display name, a size, the file. */
  public static class SharingProvider extends ContentProvider {

    /**
     * The URI path is read relative to external storage, so a URI whose path is
     * /Download/shared.zip maps to the file shared.zip under the Download folder there.
     */
    private static File file(Uri uri) {
      return new File(Environment.getExternalStorageDirectory(), uri.getPath());
    }

    @Override public boolean onCreate() {
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      List<String> columns = new ArrayList<>(); // only the asked columns it knows
      List<Object> values = new ArrayList<>();
      // Values follow the order of the requested columns; a projection naming neither known column
      // gives a row with no columns.
      for (String column : projection) {
        if (OpenableColumns.DISPLAY_NAME.equals(column) || OpenableColumns.SIZE.equals(column)) {
          columns.add(column);
          values.add(column.equals(OpenableColumns.SIZE) ? file(uri).length() : file(uri).getName());
        }
      }
      MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
      // The cursor always holds exactly one row.
      cursor.addRow(values.toArray());
      return cursor;
    }

    /**
     * Static, so the test can check the descriptor from the most recent openFile after the
     * resolver has finished with it.
     */
    static ParcelFileDescriptor lastOpened;

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The file is always opened read-only, whatever mode is asked for.
      return lastOpened = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * No type is reported; the tests set the MIME type on their intents themselves.
     */
    @Override public String getType(Uri uri) {
      return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Test
  public void zipAndGifSharedAsContentUrisOpenTheirScreens() throws Exception {
    // Registers the sharing provider under the authority used by the content URIs below.
    Robolectric.setupContentProvider(SharingProvider.class, "com.example.files");
    BackupsActivityTest.zip(new File(dir, "shared.zip"), 24);
    writeGif(new File(dir, "party.gif"), 3);
    Uri shared = Uri.parse("content://com.example.files/Download/shared.zip");
    // The result is named copy, but the test only relies on what follows: the same URI resolves to
    // an equal File both times.
    File copy = UriFileResolver.toFile(shared);
    // The last descriptor is no longer valid after the call, so the resolver closed what it
    // opened.
    assertFalse(SharingProvider.lastOpened.getFileDescriptor().valid()); // no descriptor kept
    assertEquals(copy, UriFileResolver.toFile(shared));
    assertFalse(SharingProvider.lastOpened.getFileDescriptor().valid());

    DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse("content://com.example.files/Download/shared.zip"), "application/zip")).setup().get();
    RecyclerView rows = (RecyclerView) details.findViewById(R.id.recyclerview);
    // A row holder of view type 0 is created and bound to position 1 by hand so its value text can
    // be read.
    TextViewHolder holder = (TextViewHolder) rows.getAdapter().createViewHolder(rows, 0);
    rows.getAdapter().bindViewHolder(holder, 1);
    assertEquals("320 x 470", holder.findTextView(R.id.value).getText().toString());

    // ACTION_SEND with the GIF's content URI in EXTRA_STREAM, as a share from another app would
    // arrive.
    final GifToBootActivity activity = open(new Intent(Intent.ACTION_SEND).setType("image/gif")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.files/Download/party.gif"))).get();
    waitUntil(() -> !text(activity, R.id.filename_edit_text).isEmpty());
    // No party.zip exists in this test, so the name has no suffix.
    assertEquals("party.zip", text(activity, R.id.filename_edit_text));
    assertEquals("80", text(activity, R.id.fps_edit_text));
  }

  /** The media store: each kind's table gives its own path for an id. */
  public static class MediaStoreProvider extends SharingProvider {
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      // The path is "/media/" plus the URI's second segment plus the first selection argument; a
      // query on a URI with segments external/images/media and the argument 5 gives
      // "/media/images/5".
      cursor.addRow(new Object[] {"/media/" + uri.getPathSegments().get(1) + "/" + args[0]});
      return cursor;
    }
  }

  @Test
  public void mediaDocumentsAreLookedUpInTheTableOfTheirKind() {
    // Registered under the media store's authority, so the resolver's queries for media rows reach
    // this provider.
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    String authority = "com.android.providers.media.documents";
    ResolveInfo documents = new ResolveInfo();
    documents.providerInfo = new ProviderInfo();
    documents.providerInfo.authority = authority;
    // Lets the package manager report a documents provider for the media documents authority, so a
    // check of whether the URI belongs to a documents provider answers yes.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);

    // The document id "image:5" names the images table and the row id 5, so the resolver's query
    // lands on that table; video and audio follow the same pattern.
    assertEquals("/media/images/5", UriFileResolver.getPathFromUri(DocumentsContract.buildDocumentUri(authority, "image:5")));
    assertEquals("/media/video/5", UriFileResolver.getPathFromUri(DocumentsContract.buildDocumentUri(authority, "video:5")));
    assertEquals("/media/audio/5", UriFileResolver.getPathFromUri(DocumentsContract.buildDocumentUri(authority, "audio:5")));
  }

  @Test
  public void sharedFileThatIsNotAGifClosesWithTheInvalidGifMessage() throws Exception {
    File fake = new File(dir, "fake.gif");
    try (FileOutputStream out = new FileOutputStream(fake)) {
      // Plain text saved as .gif, so the name and type say GIF but the content does not.
      out.write("not a picture".getBytes("UTF-8"));
    }

    final GifToBootActivity activity = open(new Intent(Intent.ACTION_SEND).setType("image/gif")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fake))).get();
    // The activity finishes on its own after the failed read, so the test waits for that instead
    // of a filled field.
    waitUntil(activity::isFinishing);

    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    // The error message comes back in the result intent under EXTRA_ERROR_MESSAGE.
    assertEquals(app.getString(R.string.invalid_gif_message),
        shadowOf(activity).getResultIntent().getStringExtra(GifToBootActivity.EXTRA_ERROR_MESSAGE));
  }

  @Test
  public void folderChosenInThePickerFillsTheDirectoryField() throws Exception {
    GifToBootActivity activity = openFilled(writeGif(new File(dir, "party.gif"), 3));
    File folder = new File(Environment.getExternalStorageDirectory(), "Animations");
    // Created so the picker lists it.
    folder.mkdirs();

    activity.findViewById(R.id.button_choose_directory).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView list = (ListView) picker.findViewById(R.id.directory_list);
    // The entry is found by its label, so the test does not depend on the picker's sort order.
    int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition("Animations");
    list.performItemClick(null, position, position);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling delivers the positive button's result to the activity before the field is read.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(folder.getAbsolutePath(), text(activity, R.id.export_directory_edit_text));
  }

  @Test
  public void dialogFillsTheFieldsAndOkStartsTheService() throws Exception {
    File gif = writeGif(new File(dir, "intro.gif"), 3);
    // The host activity is built from a data-only intent, without the manifest check open() makes.
    ActivityController<GifToBootActivity> controller = Robolectric.buildActivity(GifToBootActivity.class,
        new Intent().setData(Uri.fromFile(gif))).setup();
    Activity host = controller.get();

    GifToBootDialog.show(host, new LocalFile(gif));
    // Idling shows the dialog, so getLatestDialog returns it.
    shadowOf(Looper.getMainLooper()).idle();
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    waitUntil(() -> !((EditText) dialog.findViewById(R.id.filename_edit_text)).getText().toString().isEmpty());
    assertEquals("intro.zip", ((EditText) dialog.findViewById(R.id.filename_edit_text)).getText().toString());
    // what the user typed outlasts leaving the app and coming back
    ((EditText) dialog.findViewById(R.id.delay_edit_text)).setText("5");
    // A full pass out of the app and back in: pause, stop, restart, start, resume.
    controller.pause().stop().restart().start().resume();
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    // Waits until the AsyncTask pool has no active or queued task, so background work started by
    // the lifecycle pass ends before the main looper runs what it posted and OK is pressed.
    waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    Intent started = startedService(GifToBootService.class);
    // The service gets the GIF it was shown, the fps field's 80, and the delay of 5 typed before
    // the lifecycle pass.
    assertEquals(gif.getAbsolutePath(), started.<LocalFile>getParcelableExtra(GifToBootService.GIF_FILE_KEY).absolutePath);
    assertEquals(80, started.getIntExtra(GifToBootService.FPS_KEY, 0));
    assertEquals(5, started.getIntExtra(GifToBootService.DELAY_KEY, 0));
  }
}
