/*
 * Hosts the React Native screen and lays a permission hint panel over it. onCreate makes the
 * status bar transparent and adds a hidden InfoDialogView on top of the content layout.
 * checkPermission, requestPermissions and onRequestPermissionsResult fill that panel, show it and
 * hide it. A SharedPreferences file named "permission" records, for each bracketed permission
 * list, whether the hint should still appear: the result handler writes that flag and
 * checkPermission reads it. onCreateView can swap the content root for GrayFrameLayout, and
 * onActivityResult forwards request code 1 to JS.
 */
package com.TaltaRio.sigapartment.consumer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.TaltaRio.sigapartment.consumer.pickerview.view.InfoDialogView;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MainActivity extends ReactActivity {

  /**
   * Shared formatter; onCreateView compares its yyyy-MM-dd output with its single date literal.
   */
  public final static Format dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private InfoDialogView infoDialogView;
  /**
   * Hint text for the latest check or request. requestPermissions shows it, while checkPermission
   * only overwrites it.
   */
  String permissionStr = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The flags and the color are applied before super.onCreate. The light-status-bar flag gives
    // dark icons over the transparent bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      View decorView = getWindow().getDecorView();
      int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      decorView.setSystemUiVisibility(option);
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    super.onCreate(savedInstanceState);

    // The panel starts hidden and is added last to android.R.id.content, so it sits above the
    // React root view. The text set here is replaced before each showing.
    infoDialogView = new InfoDialogView(this);
    infoDialogView.setText("" +
            "存储权限使用说明：\n" +
            "您需要使用存储服务，存储服务需要您的同意才能使用" +
            "就斤斤计较就斤斤计较就斤斤计较" +
            "经济就斤斤计较斤斤计较就斤斤计较");
    infoDialogView.setVisibility(View.GONE);
    //设置这个view的突出层级，使其位于应用界面最上层，
    infoDialogView.setElevation(999);
    //这个方法不能缺少，这里会刷新z轴的顺序。
    infoDialogView.bringToFront();

    FrameLayout contentView = this.findViewById(android.R.id.content);
    contentView.addView(infoDialogView);
  }

  /**
   * 重写onCreateView方法，在指定日期把内容根布局换成灰色FrameLayout
   */
  @Override
  public View onCreateView(String name, Context context, AttributeSet attrs) {
    //拦截FrameLayout
    try {
      // A FrameLayout is replaced only if its id resolves to android:id/content and the current
      // date, formatted, equals the literal. Anything else, and any exception from parsing or
      // lookup, falls through to the default inflation below.
      if ("FrameLayout".equals(name)) {
        Date myDate = new Date();
        String dateString = dateFormat.format(myDate);
        if (dateString.equals("2021-12-13")) {
          //遍历该FrameLayout的属性
          for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attrName = attrs.getAttributeName(i);
            String attrVal = attrs.getAttributeValue(i);
            //获取属性值id
            if (attrName.equals("id")) {
              // In compiled layouts an id attribute reads "@<number>", so dropping the first
              // character leaves the resource id: "@123" gives 123.
              int id = Integer.parseInt(attrVal.substring(1));
              //获取该id对应的资源名
              String idVal = getResources().getResourceName(id);
              //如果该属性android:id/content，说明要转异常FrameLayout为自定义灰色FrameLayout
              if ("android:id/content".equals(idVal)) {
                return new GrayFrameLayout(context, attrs);
              }
            }
          }
        }
      }
    } catch (Exception e) {

    }

    return super.onCreateView(name, context, attrs);
  }

  @Override
  protected String getMainComponentName() {
    return "SKCustomer";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 marks a return from a screen started with that code. JS is told through the
    // "settingDetail" event, which carries an empty map, once its React context exists.
    ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
    if (requestCode == 1 && reactContext != null) {
      WritableMap params = Arguments.createMap();
      reactContext.getJSModule(RCTNativeAppEventEmitter.class).emit("settingDetail", params);
    }
  }

  @Override
  public int checkPermission(String permission, int pid, int uid) {
    Log.e("checkPermission", permission);
    permissionStr = getHintText(permission);
    SharedPreferences permissionPreferences = getSharedPreferences("permission", MODE_PRIVATE);
    // The flag is read under Arrays.toString of a one-element array, such as
    // "[android.permission.ACCESS_FINE_LOCATION]". It defaults to true, so a permission never
    // answered still gets the hint.
    String[] permissions = new String[]{permission};
    boolean showHint = permissionPreferences.getBoolean(Arrays.toString(permissions), true);
    Log.e("ShowRequestPermission", ":" + Arrays.toString(permissions) + showHint);
    // The hint appears only for fine location, only when that permission is not granted and only
    // while its stored flag is true. For other permissions the method just refreshes
    // permissionStr.
    if (super.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && showHint) {
      if (permission.contains("ACCESS_FINE_LOCATION")) {
        runOnUiThread(() -> {
          if (infoDialogView == null) {
            return;
          }
          // Shown 200 ms after the check, with text computed from this permission rather than
          // taken from permissionStr.
          new Handler().postDelayed(() -> {
            infoDialogView.setText(getHintText(permission));
            infoDialogView.setVisibility(View.VISIBLE);
            // No permission dialog over this window a second later: no request followed the
            // check, so no result will hide the hint.
            infoDialogView.postDelayed(() -> {
              if (hasWindowFocus()) {
                infoDialogView.setVisibility(View.GONE);
              }
            }, 1000);
          }, 200);
        });
      }
    }
    // The result comes from the default check, so the hint never changes what callers see.
    return super.checkPermission(permission, pid, uid);
  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    // The hint is chosen from the joined list. For example, "[android.permission.CAMERA,
    // android.permission.WRITE_EXTERNAL_STORAGE]" contains both names and gets the combined
    // storage and camera text.
    permissionStr = getHintText(Arrays.toString(permissions));
    Log.e("requestPermissions", permissions.toString());
    runOnUiThread(() -> {
      if (infoDialogView == null) {
        return;
      }
      infoDialogView.setText(permissionStr);
      infoDialogView.setVisibility(View.VISIBLE);
    });
    // The panel is posted to the UI thread while the system request starts, and
    // onRequestPermissionsResult hides it again.
    super.requestPermissions(permissions, requestCode, listener);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Log.e("PermissionsResult", permissions.toString());
    // Each callback stores a flag under Arrays.toString(permissions). A grant or a refusal with
    // "don't ask" stores false, which stops further hints; a plain refusal stores true, which
    // keeps them. This key matches the one checkPermission reads only when a single permission was
    // requested.
    PermissionUtil.onRequestMorePermissionsResult(MainActivity.this, permissions,
            grantResults, new PermissionUtil.PermissionCheckCallBack() {
              @Override
              public void onHasPermission() {
                SharedPreferences permissionPreferences = getSharedPreferences("permission", MODE_PRIVATE);
                permissionPreferences.edit().putBoolean(Arrays.toString(permissions), false).apply();
              }

              @Override
              public void onUserHasAlreadyTurnedDown(String... permission) {
                Log.e("PermissionsResult", "false-onUserHasAlreadyTurnedDown");
                SharedPreferences permissionPreferences = getSharedPreferences("permission", MODE_PRIVATE);
                permissionPreferences.edit().putBoolean(Arrays.toString(permissions), true).apply();
              }

              @Override
              public void onUserHasAlreadyTurnedDownAndDontAsk(String... permission) {
                Log.e("PermissionsResult", "false-onUserHasAlreadyTurnedDownAndDontAsk-" + Arrays.toString(permissions));
                SharedPreferences permissionPreferences = getSharedPreferences("permission", MODE_PRIVATE);
                permissionPreferences.edit().putBoolean(Arrays.toString(permissions), false).apply();
              }
            });

    // Hiding runs after the flags are saved, whatever the outcome.
    runOnUiThread(() -> {
      if (infoDialogView == null) {
        return;
      }
      infoDialogView.setVisibility(View.GONE);
    });
  }

  private String getHintText(String permission) {
    String defaultText = "存储、摄像头权限使用说明：\n我们需要申请存储权限和摄像头权限以便您能通过选择照片或者是拍摄照片来使用报修、评价、合同操作等服务。拒绝或者取消授权则不能使用相关服务，但不影响使用其他服务";
    // The combined check comes first, because a list holding both names would otherwise stop at
    // the CAMERA branch. A list holding none of the four names falls back to the same combined
    // text.
    if (permission.contains("CAMERA") && permission.contains("WRITE_EXTERNAL_STORAGE")) {
      return "存储、摄像头权限使用说明：\n我们需要申请存储权限和摄像头权限以便您能通过选择照片或者是拍摄照片来使用报修、评价、合同操作等服务。拒绝或者取消授权则不能使用相关服务，但不影响使用其他服务";
    } else if (permission.contains("CAMERA")) {
      return "摄像头权限使用说明：\n我们需要申请摄像头权限以便您能通过上传照片、扫一扫实现头像更改、设备绑定、凭证上传等服务。拒绝或者取消授权则不能使用相关服务，但不影响使用其他服务";
    } else if (permission.contains("WRITE_EXTERNAL_STORAGE")) {
      return "存储权限使用说明：\n为了保存您需要的文档或图片，我们需要您授权使用存储权限。拒绝或者取消授权则不能使用相关服务，但不影响使用其他服务";
    } else if (permission.contains("ACCESS_FINE_LOCATION")) {
      return "位置权限使用说明：\n为了给您提供更好的房屋出租服务，我们需要获取您的粗略位置信息。拒绝或者取消授权则不能使用相关服务，但不影响使用其他服务";
    }
    return defaultText;
  }
}
