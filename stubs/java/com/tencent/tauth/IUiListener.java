// Stand-in for the QQ SDK (Tencent): the listener of its calls.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
