// Stand-in for the platform's logger interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg);

    void error(Throwable t);
}
