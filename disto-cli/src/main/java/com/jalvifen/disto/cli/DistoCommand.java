/*
 * Defines the root command, which registers the subcommands, and provides the entry points that
 * run them. main passes the arguments to execute and exits the JVM with its status. execute builds
 * a CommandLine, can redirect output and errors to given writers, and installs two handlers. A
 * parse error prints its message and the failing command's usage and gives status 1. A failure
 * inside a command gives status 2, printed as a one-line message for CliException, IOException,
 * IllegalArgumentException and IllegalStateException, and as a stack trace otherwise.
 */
package com.jalvifen.disto.cli;

import java.io.IOException;
import java.io.PrintWriter;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.HelpCommand;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Spec;

/**
 * The management and correction tool for shifted full image circle lenses.
 */
@Command(name = "disto",
        description = "Build and apply full-image-circle distortion profiles for shifted lenses.",
        subcommands = {
                CalibrateCommand.class,
                CorrectCommand.class,
                InspectCommand.class,
                CamerasCommand.class,
                HelpCommand.class
        },
        versionProvider = VersionProvider.class,
        synopsisSubcommandLabel = "COMMAND",
        mixinStandardHelpOptions = true,
        footerHeading = "%nShift sign convention:%n",
        footer = {
                "  sx > 0  lens shifted right, seen from behind the camera",
                "  sy > 0  lens rise",
                "",
                "Shifts are always in millimetres, as read off the camera's shift scale."
        })
public final class DistoCommand implements Runnable {

    @Spec
    CommandSpec spec;

    @Override
    public void run() {
        // Reached only when no subcommand is given: print usage to stderr and exit 1.
        throw new CommandLine.ParameterException(spec.commandLine(),
                "Specify a subcommand: calibrate, correct, inspect or cameras.");
    }

    public static void main(String[] args) {
        // The status from execute becomes the process exit code.
        System.exit(execute(args));
    }

    /** Runs the command line and returns the exit status instead of exiting the JVM. */
    static int execute(String... args) {
        // Null writers leave picocli's default output and error streams in place.
        return execute(null, null, args);
    }

    public static int execute(PrintWriter out, PrintWriter err, String... args) {
        CommandLine commandLine = new CommandLine(new DistoCommand());
        if (out != null) commandLine.setOut(out);
        if (err != null) commandLine.setErr(err);
        // Every execution failure returns 2; the branches differ only in how the failure is shown.
        commandLine.setExecutionExceptionHandler((ex, cmd, parseResult) -> {
            if (ex instanceof CliException mistake) {
                cmd.getErr().println("error: " + mistake.getMessage());
                return 2;
            }
            if (ex instanceof IOException) {
                cmd.getErr().println("error: " + ex.getMessage());
                return 2;
            }
            if (ex instanceof IllegalArgumentException || ex instanceof IllegalStateException) {
                // Shown without a stack trace.
                cmd.getErr().println("error: " + ex.getMessage());
                return 2;
            }
            ex.printStackTrace(cmd.getErr());
            return 2;
        });
        // The usage printed is for the command whose parsing failed, taken from the exception, so
        // a bad subcommand option shows that subcommand's help.
        commandLine.setParameterExceptionHandler((ex, commandArgs) -> {
            CommandLine cmd = ex.getCommandLine();
            cmd.getErr().println("error: " + ex.getMessage());
            cmd.usage(cmd.getErr());
            return 1;
        });
        // When a command succeeds, its returned value is the exit status, so the 0 returned by
        // call() becomes success.
        return commandLine.execute(args);
    }
}
