import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class SocMainActivity extends UnityPlayerActivity {

    private static final int PERMISSION_REQUEST_CODE = 1001;

    ScreenShotListenManager screenShotListenManager;
    String path;
    boolean isHasScreenShotListener = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检查并请求权限
        if (checkAndRequestPermissions()) {
            initScreenshotListener();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScreenShotListen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array means the request was cancelled. Only index 0 is checked
            // because exactly one permission is ever requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被授予，初始化截屏监听
                initScreenshotListener();
            }
        }
    }

    private boolean checkAndRequestPermissions() {
        // From Android 13 (API 33), reading images needs READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 使用新的媒体权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    PERMISSION_REQUEST_CODE);
                // Returning false defers setup, because the grant arrives later in
                // onRequestPermissionsResult, which starts the listener itself.
                return false;
            }
        } else {
            // Android 13以下使用传统的外部存储权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    private void initScreenshotListener() {
        screenShotListenManager = ScreenShotListenManager.newInstance(this);
        startScreenShotListen();
    }

    private void startScreenShotListen() {
        // The flag stops a second start from registering the listener twice. It only becomes true
        // once a manager exists.
        if(!isHasScreenShotListener) {
            if(screenShotListenManager != null) {
                screenShotListenManager.setListener(new ScreenShotListenManager.OnScreenShotListener() {
                    @Override
                    public void onShot(String imagePath) {
                        path = imagePath;
                        // The first argument must match a GameObject name in the Unity scene and
                        // "onShot" a method on it, or nothing receives the path.
                        UnityPlayer.UnitySendMessage("ScreenShotListenManager", "onShot", path);
                    }
                });

                screenShotListenManager.startListen();
                isHasScreenShotListener = true;
            }
        }
    }

    private void stopScreenShotListen() {
        if(isHasScreenShotListener) {
            if(screenShotListenManager != null) {
                screenShotListenManager.stopListen();
                isHasScreenShotListener = false;
            }
        }
    }
}
