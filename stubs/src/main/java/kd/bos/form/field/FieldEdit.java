// Stand-in for the platform's field editor control bound to a property of the form's entity.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;

public class FieldEdit extends Control implements TipsSupport {
    private boolean mustInput;
    private final List<Tips> tips = new ArrayList<>();

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public void addTips(Tips tips) {
        this.tips.add(tips);
    }

    @Override
    public void hideTips() {
        tips.clear();
    }

    public List<Tips> getTips() {
        return tips;
    }
}
