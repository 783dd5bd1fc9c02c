package org.apache.hive.service;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Parses a service's command line; the subclass turns what was read into the executor to run.
 */
public abstract class ServiceOptionsProcessor {
  protected final String serviceName;
  protected final Options options = new Options();
  protected CommandLine commandLine;
  private final StringBuilder debugMessage = new StringBuilder();

  public ServiceOptionsProcessor(String serviceName) {
    this.serviceName = serviceName;
    options.addOption(new Option("H", "help", false, "Print help information"));
  }

  public abstract ServiceOptionsProcessorResponse generateProcessorResponse();

  /**
   * An option that is not known prints the error and the usage, and ends the JVM with status 1.
   */
  public ServiceOptionsProcessorResponse parse(String[] args) {
    try {
      commandLine = new GnuParser().parse(options, args);
    } catch (ParseException e) {
      System.err.println("Error starting " + serviceName + ": " + e.getMessage());
      new HelpFormatter().printHelp(serviceName, options);
      System.exit(1);
    }
    debugMessage.append("Parsed the command line of ").append(serviceName).append(": ")
        .append(Arrays.toString(args)).append(", options ")
        .append(Arrays.toString(commandLine.getOptions()));
    return generateProcessorResponse();
  }

  public StringBuilder getDebugMessage() {
    return debugMessage;
  }
}
