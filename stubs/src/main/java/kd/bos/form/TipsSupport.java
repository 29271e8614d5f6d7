// Stand-in for the platform's interface of controls that show tips.
package kd.bos.form;

import kd.bos.entity.Tips;

public interface TipsSupport {
    void addTips(Tips tips);

    void hideTips();
}
