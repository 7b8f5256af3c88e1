/*
 * Stand-in for the smartcliparser library, which no package registry serves: a small replacement
 * with only the members that MetricsServer uses, compiled into the main build.
 */
package org.smartcliparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses argv against the flags that initialize() registers. A flag is given as --name or -name
 * and takes the words after it, up to its maximum, stopping at the next registered flag. Words
 * that name no registered flag are ignored.
 */
public abstract class CommandLineProgram {
  private final List<Flag> flags = new ArrayList<Flag>();

  public CommandLineProgram(String[] argv) {
    initialize();
    int i = 0;
    while (i < argv.length) {
      Flag flag = findFlag(argv[i++]);
      if (flag == null) {
        continue;
      }
      flag.set = true;
      while (i < argv.length && flag.args.size() < flag.maxArgs && findFlag(argv[i]) == null) {
        flag.args.add(argv[i++]);
      }
      if (flag.args.size() < flag.minArgs) {
        throw new IllegalArgumentException(String.format("--%s needs at least %d argument(s)",
            flag.names[0], flag.minArgs));
      }
    }
    for (Flag flag : flags) {
      if (flag.required && !flag.set) {
        throw new IllegalArgumentException("missing required flag --" + flag.names[0]);
      }
    }
  }

  public abstract void initialize();

  public abstract void run();

  public void registerFlag(Flag flag) {
    flags.add(flag);
  }

  private Flag findFlag(String word) {
    for (Flag flag : flags) {
      for (String name : flag.names) {
        if (word.equals("--" + name) || word.equals("-" + name)) {
          return flag;
        }
      }
    }
    return null;
  }
}
