#!/bin/sh
# Builds the RNZ plug-ins, lays out Eclipse 3.3 with them under target/eclipse (from the local Maven
# repository only) and starts the workbench on $DISPLAY with a workspace folder.
#
#   eclipse/run.sh [workspace folder]          (default: target/workspace)
#
# Without a display, run it under Xvfb:  xvfb-run -a -s "-screen 0 1280x1024x24" eclipse/run.sh
# Needs JDK 17, Maven, python3 and GTK 2 (Debian: libgtk2.0-0). Eclipse 3.3's SWT is served for x86_64
# Linux only: on other machines the build runs but the workbench cannot start.
# The Eclipse log is <workspace>/.metadata/.log (also on the console: -consoleLog). With ECLIPSE_CONSOLE_PORT
# set, the OSGi console listens on that port (telnet; `ss com.sap` lists the bundles and their states).
set -e
cd "$(dirname "$0")/.."
ROOT=$(pwd)

mvn -B -o -q package -DskipTests

ECLIPSE=$ROOT/target/eclipse
python3 eclipse/layout.py "$ECLIPSE"

if [ "$(uname -m)" != x86_64 ]; then
	echo "Eclipse 3.3 has no SWT for $(uname -m): the workbench runs on x86_64 only." >&2
	exit 1
fi

WORKSPACE=${1:-$ROOT/target/workspace}
mkdir -p "$WORKSPACE"

# The Installed JRE: jdt.launching 3.3 cannot detect the system library of a JDK 17 and caches that it has none. Its
# cache (it detects other JREs again) gets the Java 8 API that layout.py took from the JDK (see java8_api), so the
# running JDK becomes the default JRE of the workspace and Java projects compile against that API.
if [ -f "$ECLIPSE/jre/libraryInfos.xml" ]; then
	mkdir -p "$WORKSPACE/.metadata/.plugins/org.eclipse.jdt.launching"
	cp "$ECLIPSE/jre/libraryInfos.xml" "$WORKSPACE/.metadata/.plugins/org.eclipse.jdt.launching/"
fi

# Without a CUPS server, GTK 2's CUPS print backend never finishes listing the printers, and SWT asks for that
# list when a text editor opens (TextViewer.isPrintable): the workbench would hang. Then print only to a file or lpr.
if [ ! -S /run/cups/cups.sock ] && [ ! -S /var/run/cups/cups.sock ]; then
	echo 'gtk-print-backends = "file,lpr"' > "$ECLIPSE/configuration/gtkrc"
	GTK2_RC_FILES="${GTK2_RC_FILES:-/etc/gtk-2.0/gtkrc:$HOME/.gtkrc-2.0}:$ECLIPSE/configuration/gtkrc"
	export GTK2_RC_FILES
fi
exec java -Dosgi.install.area="file:$ECLIPSE/" -Dosgi.noShutdown=false \
	-jar "$ECLIPSE"/plugins/org.eclipse.osgi_3.3.0.v20070530.jar \
	-configuration "file:$ECLIPSE/configuration/" \
	-data "$(cd "$WORKSPACE" && pwd)" -consoleLog -clean ${ECLIPSE_CONSOLE_PORT:+-console $ECLIPSE_CONSOLE_PORT}
