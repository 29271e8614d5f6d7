// Stand-in for the platform's base form view class that FormView extends.
package kd.bos.mvc.base;

import kd.bos.form.IFormView;

public abstract class BaseView implements IFormView {
}
