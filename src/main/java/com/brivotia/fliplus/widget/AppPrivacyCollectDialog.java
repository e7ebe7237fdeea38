/*
 * Builds a fixed-size modal that shows a privacy summary and reports the user's choice to a
 * ClickListener. The two-argument constructor inflates the layout, wires the views, then sizes and
 * dims the window. The agree and reject buttons notify the listener, if one is set, and then close
 * the dialog. A tappable span over the policy title calls onPrivacyClick and leaves the dialog
 * open.
 */
package com.brivotia.fliplus.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brivotia.fliplus.R;

public class AppPrivacyCollectDialog extends Dialog {
    private TextView tvContent;
    private Button btnReject;
    private float hight = 0;
    private Button btnAgree;
    private Context mContext;

    public interface ClickListener {
        void onRejectClick();

        void onAgreeClick();

        void onPrivacyClick();
    }

    private ClickListener mClickListener;

    public AppPrivacyCollectDialog(Context context) {
        super(context, R.style.GwsLoadingDialogStyle);
    }

    /**
     * mContext must be set first, because setDialogAttrs and initContent both read it.
     */
    public AppPrivacyCollectDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_app_privacy_hint, null);

        initViewIds(rootView);

        setContentView(rootView);
        // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so
        // setCancelable(false) has to run after it to leave the dialog non-cancelable.
        setCanceledOnTouchOutside(true);
        setCancelable(false); // prevent this dialog from canceling

        // The window attributes are set after setContentView, once the dialog has its content.
        setDialogAttrs();

    }

    private void setDialogAttrs() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;


            double density = mContext.getResources().getDisplayMetrics().density;
            // Converts 510 dp to pixels, rounding to nearest: at density 2.0 that is (int)(1020.5)
            // = 1020 px, and at 2.75 it is (int)(1403.0) = 1403 px.
            params.height = (int) (density * 510.0 + 0.5);

            params.gravity = Gravity.CENTER;

            params.dimAmount = 0.5F;
            window.setAttributes(params);
        }
    }

    public void setClickListener(ClickListener listener) {
        this.mClickListener = listener;
    }

    /**
     * Calls initContent at the end, so each call also resets the text and the span. A null
     * listener only skips the callback; the dialog still dismisses.
     */
    public void initViewIds(View rootView) {
        tvContent = (TextView) rootView.findViewById(R.id.dlg_app_privacy_tv_content);
        btnReject = (Button) rootView.findViewById(R.id.dlg_app_privacy_btn_reject);
        btnAgree = (Button) rootView.findViewById(R.id.dlg_app_privacy_btn_agree);

        btnAgree.setOnClickListener(v -> {
            if(mClickListener != null){
                mClickListener.onAgreeClick();
            }
            dismiss();
        });

        btnReject.setOnClickListener(v -> {
            if(mClickListener != null){
                mClickListener.onRejectClick();
            }
            dismiss();
        });

        initContent();

    }

    private void initContent() {
        SpannableStringBuilder builder = new SpannableStringBuilder("欢迎使用福利PLUS平台！我们制定了《福利PLUS隐私政策》，为您提供服务，保证您的信息安全。请您在点击同意之前仔细阅读并充分理解相关条款。\n\n为方便您阅读和理解上述协议，我们将通过下方隐私政策摘要，向您展示我们收集使用您个人信息的的类型、目的与范围。\n\n1、为提供服务收集使用个人信息：\n\n · 手机号码、姓名、性别、邮箱、生日\n    使用目的：账户注册、登录与验证、实名认证、身份识别、商品发货、客服\n\n · 收货姓名、收货地址、证件类型、证件号码\n    使用目的：实名认证、商城服务、交付配送、售后服务、预订机票和火车票\n\n2、为提供服务申请使用权限：\n · 摄像头（相机）、相册、地理位置\n    使用目的：上传头像、上传售后图片、用车服务、电影票购买服务、生活缴费服务\n\n3、收集使用设备属性信息：\n\n · 设备型号、MAC地址、设备识别码，应用列表\n    使用目的：履行维护网络安全义务，提高使用服务的安全性\n\n4、与第三方共享个人信息：为向您提供商品订单配送，服务浏览、票务预订等功能，您的个人信息可能与第三方进行共享。\n\n5、用户个人信息权益保障：您可通过个性化开关、APP权限设置等方式撤回授权");
        // A transparent highlight stops a tapped span from drawing a colored background.
        tvContent.setHighlightColor(mContext.getResources().getColor(android.R.color.transparent));
        // The span covers indices 18 to 29 (end 30 is exclusive), which is the bracketed policy
        // title 《福利PLUS隐私政策》. Any edit to the text before or inside the title must move these
        // offsets.
        builder.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                if (mClickListener != null) {
                                    mClickListener.onPrivacyClick();
                                }

                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                // Overrides the default link look, using the resource color and no
                                // underline.
                                ds.setColor(mContext.getResources().getColor(R.color.privacy_red_color));
                                ds.setUnderlineText(false);
                            }
                        }
                , 18, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );


        // Without LinkMovementMethod the TextView never passes taps to the ClickableSpan.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(builder);
    }

}
