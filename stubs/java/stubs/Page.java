/*
 * Stand-in for the browser page and its Java plug-in (neither can be had here). It installs
 * the stand-in card reader, starts the applet named on the command line in a window, hands
 * the applet the page's window as its JSObject, then makes the page script's calls read from
 * standard input, one a line: a public method's name, then its String arguments, separated by
 * tabs. What a call returns is printed on a line of its own after ">>> result: ", and a call
 * that the applet makes on the page is printed after ">>> page: ".
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.swing.JApplet;
import javax.swing.JFrame;

import netscape.javascript.JSObject;

public class Page {

	// The page's window as an applet sees it: a call of a script function prints itself.
	public static class Window extends JSObject {

		private final PrintStream out;

		public Window(PrintStream out) {
			this.out = out;
		}

		public Object call(String name, Object... args) {
			StringBuffer line = new StringBuffer(">>> page: ").append(name).append("(");
			for (int i = 0; i < args.length; i++) {
				line.append(i == 0 ? "\"" : ", \"").append(args[i]).append("\"");
			}
			out.println(line.append(")"));
			return null;
		}

		public Object eval(String script) {
			return null;
		}

		public Object getMember(String name) {
			return null;
		}

		public void setMember(String name, Object value) {
		}

		public void removeMember(String name) {
		}

		public Object getSlot(int index) {
			return null;
		}

		public void setSlot(int index, Object value) {
		}
	}

	public static JApplet open(String className, PrintStream out) throws Exception {
		CardReader.install();
		JApplet applet = (JApplet) Class.forName(className).getDeclaredConstructor().newInstance();
		applet.init();
		applet.start();
		JFrame frame = new JFrame(className);
		frame.add(applet);
		frame.setSize(480, 240);
		frame.setVisible(true);
		for (Field field : applet.getClass().getDeclaredFields()) {
			if (field.getType() == JSObject.class) {
				field.setAccessible(true);
				field.set(applet, new Window(out));
			}
		}
		return applet;
	}

	public static Object call(JApplet applet, String line) {
		String[] words = line.split("\t", -1);
		Class<?>[] types = new Class<?>[words.length - 1];
		Arrays.fill(types, String.class);
		try {
			return applet.getClass().getMethod(words[0], types).invoke(applet,
					(Object[]) Arrays.copyOfRange(words, 1, words.length));
		} catch (InvocationTargetException e) {
			return e.getCause();
		} catch (Exception e) {
			return e;
		}
	}

	public static void main(String[] args) throws Exception {
		JApplet applet = open(args[0], System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.trim().isEmpty()) {
				System.out.println(">>> result: " + call(applet, line));
			}
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}
}
