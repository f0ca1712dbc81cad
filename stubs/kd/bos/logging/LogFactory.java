// Stand-in for the host platform: loggers write to standard error when -Dkd.log=true, else nowhere.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void write(String level, String message, Throwable e) {
                if (Boolean.getBoolean("kd.log")) {
                    System.err.println(level + " " + name + " " + message);
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }

            public void info(String message) { write("INFO", message, null); }

            public void info(String format, Object... args) { write("INFO", format.replace("{}", "%s").formatted(args), null); }

            public void warn(String message) { write("WARN", message, null); }

            public void error(String message) { write("ERROR", message, null); }

            public void error(Throwable e) { write("ERROR", String.valueOf(e), e); }

            public void error(String message, Throwable e) { write("ERROR", message, e); }

            public void debug(String message) { write("DEBUG", message, null); }
        };
    }
}
