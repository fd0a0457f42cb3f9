package splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 启动屏控制：条件成立期间阻止内容视图绘制（平台 API 实现）。
 */
public class SplashController {

    public interface KeepOnScreenCondition {
        boolean shouldKeepOnScreen();
    }

    private final Activity activity;

    private SplashController(Activity activity) {
        this.activity = activity;
    }

    public static SplashController install(Activity activity) {
        return new SplashController(activity);
    }

    public void setKeepOnScreenCondition(KeepOnScreenCondition condition) {
        View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (condition.shouldKeepOnScreen()) {
                            return false;
                        }
                        content.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
    }
}
