import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start command (README): launches AppActivity under Robolectric, the Android host here, against the
// update-server stand-in serving stubs/update, and services the main looper while the app works.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        HttpServer server = UpdateServer.start(new File("../stubs/update"), 0, 1);
        System.setProperty("hotfix.serviceUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/version");
        Robolectric.buildActivity(AppActivity.class).setup();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        server.stop(0);
    }
}
