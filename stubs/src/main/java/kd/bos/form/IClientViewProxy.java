// Stand-in for the platform's client proxy: actions sent to the browser (e.g. "download" with a url).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
