/*
 * Stand-in for the smartcliparser library, which no package registry serves: a small replacement
 * with only the members that MetricsServer uses, compiled into the main build.
 */
package org.smartcliparser;

import java.util.ArrayList;
import java.util.List;

/**
 * One command-line flag: its names, whether it must be given, and how many words it takes.
 * CommandLineProgram fills args and marks it set while parsing.
 */
public class Flag {
  final String[] names;
  final boolean required;
  final int minArgs;
  final int maxArgs;
  boolean set = false;

  public List<String> args = new ArrayList<String>();

  public Flag(String[] names, boolean required, int minArgs, int maxArgs) {
    this.names = names;
    this.required = required;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  public boolean isSet() {
    return set;
  }
}
