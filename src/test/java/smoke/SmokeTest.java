package smoke;
import android.app.Activity;
import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) @org.robolectric.annotation.Config(application = android.app.Application.class)
public class SmokeTest {
  @Test public void runs() throws Exception {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    assertNotNull(a);
    assertEquals("WA Sticker Maker", a.getString(com.elrivik.wasticker.R.string.app_name));
    Bitmap b = Bitmap.createBitmap(10,10,Bitmap.Config.ARGB_8888); b.eraseColor(0xffff0000);
    java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
    assertTrue(b.compress(Bitmap.CompressFormat.WEBP, 90, o));
  }
}
