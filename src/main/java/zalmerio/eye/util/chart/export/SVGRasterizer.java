/*
 * Converts an SVG string into image bytes of a requested MIME type by reflectively calling a
 * transcode method on a separately loaded class, so the rendering code is resolved through a class
 * loader built from the jars in a library directory. The shared static state is that loader and a
 * flag: the first transcode call tries once to build the loader, and every later call reuses it,
 * or uses the thread's context class loader when no loader was built. Callers get the shared
 * instance from getInstance and pass a ByteArrayOutputStream that receives the image bytes. They
 * get the same stream back. A main method renders a fixed chart document to JPEG as a manual run.
 */
package zalmerio.eye.util.chart.export;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.ParentLastClassLoader;

public class SVGRasterizer {
	/**
	 * Created eagerly. The constructor is private, so other classes reach the transcoder only
	 * through getInstance, while main inside this class can still build its own instance.
	 */
	private static final SVGRasterizer INSTANCE = new SVGRasterizer();

	public static final SVGRasterizer getInstance() {
		return INSTANCE;
	}

	private SVGRasterizer() {

	}

	/**
	 * The root path is concatenated with no separator, so it must end in a path separator for this
	 * to name lib/batik under it.
	 */
	public final static String LIB_DIRECTORY = Configuration.ZALMERIO_ROOT_PATH + "lib/batik";
	/**
	 * Built at most once through initClassLoader. It stays null when the jar is absent or building
	 * fails, and then transcode loads the target class through the context class loader instead.
	 */
	protected static ParentLastClassLoader cload = null;
	/**
	 * Set to true after the first attempt whether or not that attempt produced a loader, so a
	 * failed build is not retried for the life of the class.
	 */
	protected static boolean cloadInitialized = false;

	protected final static Logger log = Logger.getLogger(SVGRasterizer.class);

	/**
	 * Synchronized on the instance, so calls through the shared instance run one at a time. A
	 * separately constructed instance, as in main, has its own lock. Width is forwarded as given,
	 * including null.
	 */
	public synchronized ByteArrayOutputStream transcode(ByteArrayOutputStream stream, String svg, MimeType mime,
			Float width) throws Exception {
		// Must run before the loader is chosen below, so that cload already holds its settled
		// value for this and every later call.
		initClassLoader();

		try {
			Class[] parameterTypes = new Class[] { ByteArrayOutputStream.class, String.class, String.class,
					Float.class };

			Class c;

			// With initialize set to true, the target class's static initialisation runs on its
			// first load. The loader is cload when one was built, otherwise the current thread's
			// context class loader.
			c = Class.forName("zalmerio.eye.util.chart.export.SVGRasterizer0", true,
					cload == null ? Thread.currentThread().getContextClassLoader() : cload);

			// getDeclaredMethod matches parameter types exactly, so the target must declare
			// transcode taking ByteArrayOutputStream, String, String and Float in that order. A
			// primitive float parameter, for example, would not match and would raise
			// NoSuchMethodException.
			Method m = c.getDeclaredMethod("transcode", parameterTypes);
			// The MIME value is reduced to its type string, or to null when mime is null. The
			// result of the call is ignored, so the image bytes have to be written into the
			// supplied stream.
			m.invoke(c.getInterfaces(), new Object[] { stream, svg, (mime == null) ? null : mime.getType(), width });
		} catch (Throwable e) {
			// When the target method itself throws, reflection delivers an
			// InvocationTargetException carrying the real failure as its cause, and that wrapper
			// is what gets logged and rethrown here.
			log.error("Failed to transcode svg", e);
			// Exceptions, checked or not, are rethrown unchanged. An Error such as
			// NoClassDefFoundError from a missing jar is wrapped in a new Exception so it fits the
			// throws clause.
			throw (e instanceof Exception) ? (Exception) e : new Exception(e);
		}
		// This is the same object the caller passed in, now holding whatever the target method
		// wrote.
		return stream;
	}

	/**
	 * Static synchronized, so the class lock guards the check and the setting of the flag, and two
	 * threads arriving together build the loader only once. This is a different lock from the
	 * instance lock held by transcode.
	 */
	protected static synchronized void initClassLoader() {
		if (!cloadInitialized) {
			// The called method catches every Throwable itself, so it cannot throw here and the
			// flag is always set after the first call.
			initialzeParentOnlyClassLoader();
			cloadInitialized = true;
		}
	}

	/**
	 * Public and not synchronized, so a direct call rebuilds the loader and replaces cload even
	 * after initClassLoader has already run.
	 */
	public static void initialzeParentOnlyClassLoader() {
		ParentLastClassLoader temp = null;

		try {
			File f = new File(LIB_DIRECTORY);

			File zalmerioBatik = new File(f, "zalmerioBatik.jar");
			// The loader is built only when zalmerioBatik.jar is present. Every jar or zip accepted
			// by the filter in the directory is then added, not just that one.
			if (zalmerioBatik.exists()) {
				// listFiles returns null when the directory cannot be listed. The sizing below
				// turns that case into an empty URL array, and the URLs keep the order in which
				// listFiles returned the files.
				File[] allDrivers = f.listFiles(new DBMedia.JarZipFilter());

				URL[] urls = new URL[allDrivers == null ? 0 : allDrivers.length];
				if (allDrivers != null)
					for (int i = 0; i < urls.length; i++) {
						urls[i] = allDrivers[i].toURL();
					}

				// The parent is the context class loader of whichever thread makes this call,
				// which through initClassLoader is the thread of the first transcode call.
				temp = new ParentLastClassLoader(Thread.currentThread().getContextClassLoader(), urls);

				// Assigned only after construction succeeds, so an exception thrown earlier in
				// this block leaves cload unchanged.
				cload = temp;
			}
		} catch (Throwable e) {
			// Failures are only logged. The caller sees no error, and transcode goes on with the
			// context class loader when cload stayed null.
			log.error("Failed to initialzeDriverClassLoader", e);
		}
	}

	// TEST ONLY
	public static void main(String[] args) {
		// Called before rendering, and its return value is not used.
		SiteManagment.getInstance();

		String svg = "temp";
		// The fragments make up one SVG chart document and are joined with an empty separator. A
		// boundary can fall inside an attribute value, so the fragments must stay in this order.
		String[] arr = new String[] { "<svg xmlns:xlink=\"http", "://www.",
				"w3.org",
				"/1999/xlink\" version=\"1.1\" style=\"font-family:'lucida grande', '",
				"lucida sans unicode', arial, helvetica, sans-serif;",
				"font-size:12px;\" xmlns=\"", "http:", "//", "www.", "w3.org",
				"/2000/svg\" ",
				"width=\"1313\" height=\"216\">",
				"<desc>Created with Highcharts 4.0.3</desc><defs><clipPath id=\"highcharts-36\"><rect x=\"0\" y=\"0\" width=\"1313\" height=\"150\"></rect></clipPath>",
				"<linearGradient x1=\"0\" y1=\"0\" x2=\"0\" y2=\"1\" id=\"highcharts-37\"><stop offset=\"0\" stop-color=\"#FEFEFE\" stop-opacity=\"1\"></stop><stop offset=\"1\" stop-color=\"#F6F6F6\" stop-opacity=\"1\"></stop></linearGradient></defs>",
				"<rect x=\"0\" y=\"0\" width=\"1313\" height=\"216\" strokeWidth=\"0\" fill=\"#FFFFFF\" class=\" highcharts-background\"></rect>",
				"<g class=\"highcharts-grid\" ></g>",
				"<g class=\"highcharts-grid\" >",
				"<path fill=\"none\" d=\"M 0 39.5 L 1313 39.5\" stroke=\"#C0C0C0\" stroke-width=\"1\"  opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 0 90.5 L 1313 90.5\" stroke=\"#C0C0C0\" stroke-width=\"1\"  opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 0 141.5 L 1313 141.5\" stroke=\"#C0C0C0\" stroke-width=\"1\"  opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 0 191.5 L 1313 191.5\" stroke=\"#C0C0C0\" stroke-width=\"1\"  opacity=\"1\"></path>",
				"</g>",
				"<g class=\"highcharts-axis\" >",
				"<path fill=\"none\" d=\"M 173.5 191 L 173.5 196\" stroke=\"#C0D0E0\" stroke-width=\"1\" opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 336.5 191 L 336.5 196\" stroke=\"#C0D0E0\" stroke-width=\"1\" opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 498.5 191 L 498.5 196\" stroke=\"#C0D0E0\" stroke-width=\"1\" opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 661.5 191 L 661.5 196\" stroke=\"#C0D0E0\" stroke-width=\"1\" opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 824.5 191 L 824.5 196\" stroke=\"#C0D0E0\" stroke-width=\"1\" opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 987.5 191 L 987.5 196\" stroke=\"#C0D0E0\" stroke-width=\"1\" opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 1149.5 191 L 1149.5 196\" stroke=\"#C0D0E0\" stroke-width=\"1\" opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 1313.5 191 L 1313.5 196\" stroke=\"#C0D0E0\" stroke-width=\"1\" opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 10.5 191 L 10.5 196\" stroke=\"#C0D0E0\" stroke-width=\"1\" opacity=\"1\"></path>",
				"<path fill=\"none\" d=\"M 0 191 L 1313 191\" stroke=\"#6B6B6B\" stroke-width=\"2\"  visibility=\"visible\"></path>",
				"</g>",
				"<g class=\"highcharts-axis\" ></g>",
				"<g class=\"highcharts-series-group\" >",
				"<g class=\"highcharts-series\" visibility=\"visible\"  transform=\"translate(0,40) scale(1 1)\" clip-path=\"url(#highcharts-36)\">",
				"<path fill=\"none\" d=\"M 11.389095415117719 30.200000000000003 C 11.389095415117719 30.200000000000003 60.199504337050804 30.200000000000003 92.73977695167287 30.200000000000003 C 125.28004956629493 30.200000000000003 141.55018587360593 30.200000000000003 174.090458488228 30.200000000000003 C 206.63073110285004 30.200000000000003 222.90086741016108 30.200000000000003 255.44114002478315 30.200000000000003 C 287.9814126394052 30.200000000000003 304.25154894671624 30.200000000000003 336.7918215613383 30.200000000000003 C 369.3320941759604 30.200000000000003 385.60223048327134 30.200000000000003 418.14250309789344 30.200000000000003 C 450.6827757125155 30.200000000000003 466.95291201982656 30.200000000000003 499.4931846344486 30.200000000000003 C 532.0334572490707 30.200000000000003 548.3035935563817 30.200000000000003 580.8438661710037 30.200000000000003 C 613.3841387856257 30.200000000000003 629.6542750929368 30.200000000000003 662.1945477075589 30.200000000000003 C 694.7348203221809 30.200000000000003 711.004956629492 30.200000000000003 743.545229244114 30.200000000000003 C 776.085501858736 30.200000000000003 792.3556381660471 30.200000000000003 824.8959107806692 30.200000000000003 C 857.4361833952913 30.200000000000003 873.7063197026022 30.200000000000003 906.2465923172243 30.200000000000003 C 938.7868649318464 30.200000000000003 955.0570012391574 30.200000000000003 987.5972738537794 30.200000000000003 C 1020.1375464684013 30.200000000000003 1036.4076827757124 30.200000000000003 1068.9479553903345 30.200000000000003 C 1101.4882280049565 30.200000000000003 1150.2986369268897 30.200000000000003 1150.2986369268897 30.200000000000003\" stroke=\"#2788F4\" stroke-width=\"3\"  stroke-linejoin=\"round\" stroke-linecap=\"round\"></path>",
				"</g>",
				"<g class=\"highcharts-markers\" visibility=\"visible\"  transform=\"translate(0,40) scale(1 1)\" clip-path=\"none\"><path fill=\"#2788F4\" d=\"M 1150 26.200000000000003 C 1155.328 26.200000000000003 1155.328 34.2 1150 34.2 C 1144.672 34.2 1144.672 26.200000000000003 1150 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 1068 26.200000000000003 C 1073.328 26.200000000000003 1073.328 34.2 1068 34.2 C 1062.672 34.2 1062.672 26.200000000000003 1068 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 987 26.200000000000003 C 992.328 26.200000000000003 992.328 34.2 987 34.2 C 981.672 34.2 981.672 26.200000000000003 987 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 906 26.200000000000003 C 911.328 26.200000000000003 911.328 34.2 906 34.2 C 900.672 34.2 900.672 26.200000000000003 906 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 824 26.200000000000003 C 829.328 26.200000000000003 829.328 34.2 824 34.2 C 818.672 34.2 818.672 26.200000000000003 824 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 743 26.200000000000003 C 748.328 26.200000000000003 748.328 34.2 743 34.2 C 737.672 34.2 737.672 26.200000000000003 743 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 662 26.200000000000003 C 667.328 26.200000000000003 667.328 34.2 662 34.2 C 656.672 34.2 656.672 26.200000000000003 662 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 580 26.200000000000003 C 585.328 26.200000000000003 585.328 34.2 580 34.2 C 574.672 34.2 574.672 26.200000000000003 580 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 499 26.200000000000003 C 504.328 26.200000000000003 504.328 34.2 499 34.2 C 493.672 34.2 493.672 26.200000000000003 499 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 418 26.200000000000003 C 423.328 26.200000000000003 423.328 34.2 418 34.2 C 412.672 34.2 412.672 26.200000000000003 418 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 336 26.200000000000003 C 341.328 26.200000000000003 341.328 34.2 336 34.2 C 330.672 34.2 330.672 26.200000000000003 336 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 255 26.200000000000003 C 260.328 26.200000000000003 260.328 34.2 255 34.2 C 249.672 34.2 249.672 26.200000000000003 255 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 174 26.200000000000003 C 179.328 26.200000000000003 179.328 34.2 174 34.2 C 168.672 34.2 168.672 26.200000000000003 174 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 92 26.200000000000003 C 97.328 26.200000000000003 97.328 34.2 92 34.2 C 86.672 34.2 86.672 26.200000000000003 92 26.200000000000003 Z\"></path><path fill=\"#2788F4\" d=\"M 11 26.200000000000003 C 16.328 26.200000000000003 16.328 34.2 11 34.2 C 5.672 34.2 5.672 26.200000000000003 11 26.200000000000003 Z\"></path>",
				"</g>",
				"</g>",
				"<g class=\"highcharts-legend\"  transform=\"translate(5,13)\"><rect x=\"0\" y=\"0\" width=\"67\" height=\"29\" strokeWidth=\"0\" fill=\"#f5f5f6\" visibility=\"visible\"></rect><g ><g><g class=\"highcharts-legend-item\"  transform=\"translate(8,3)\"><path fill=\"none\" d=\"M 0 11 L 16 11\" stroke=\"#2788F4\" stroke-width=\"3\"></path><path fill=\"#2788F4\" d=\"M 8 7 C 13.328 7 13.328 15 8 15 C 2.6719999999999997 15 2.6719999999999997 7 8 7 Z\"></path><text x=\"21\" style=\"color:#333333;font-size:12px;font-weight:bold;cursor:pointer;fill:#333333;\" text-anchor=\"start\"  y=\"15\">Total</text></g></g></g></g>",
				"<g class=\"highcharts-axis-labels highcharts-xaxis-labels\" ><text x=\"15.65625\" text-anchor=\"middle\" transform=\"translate(0,0)\" style=\"color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"211\" opacity=\"1\">14:50</text><text x=\"174.090458488228\" text-anchor=\"middle\" transform=\"translate(0,0)\" style=\"color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"211\" opacity=\"1\">14:52</text><text x=\"336.7918215613383\" text-anchor=\"middle\" transform=\"translate(0,0)\" style=\"color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"211\" opacity=\"1\">14:54</text><text x=\"499.4931846344486\" text-anchor=\"middle\" transform=\"translate(0,0)\" style=\"color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"211\" opacity=\"1\">14:56</text><text x=\"662.1945477075589\" text-anchor=\"middle\" transform=\"translate(0,0)\" style=\"color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"211\" opacity=\"1\">14:58</text><text x=\"824.8959107806692\" text-anchor=\"middle\" transform=\"translate(0,0)\" style=\"color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"211\" opacity=\"1\">15:00</text><text x=\"987.5972738537794\" text-anchor=\"middle\" transform=\"translate(0,0)\" style=\"color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"211\" opacity=\"1\">15:02</text><text x=\"1150.2986369268897\" text-anchor=\"middle\" transform=\"translate(0,0)\" style=\"color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"211\" opacity=\"1\">15:04</text><text x=\"0\" text-anchor=\"middle\" transform=\"translate(0,0)\" style=\"color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"-9999\">15:06</text></g><g class=\"highcharts-axis-labels highcharts-yaxis-labels\" ><text x=\"0\" text-anchor=\"start\" style=\"width:413px;color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"-9999\">0</text><text x=\"0\" text-anchor=\"start\" style=\"width:413px;color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"155.66666666666669\" opacity=\"1\">5</text><text x=\"0\" text-anchor=\"start\" style=\"width:413px;color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"105.33333333333334\" opacity=\"1\">10</text><text x=\"0\" text-anchor=\"start\" style=\"width:413px;color:#606060;cursor:default;font-size:11px;fill:#606060;\" y=\"55\" opacity=\"1\">15</text></g><g class=\"highcharts-tooltip\"  style=\"cursor:default;padding:0;white-space:nowrap;\" transform=\"translate(0,-9999)\"><path fill=\"rgb(255,255,255)\" fill-opacity=\"0\" d=\"M 3 0 L 13 0 C 16 0 16 0 16 3 L 16 13 C 16 16 16 16 13 16 L 3 16 C 0 16 0 16 0 13 L 0 3 C 0 0 0 0 3 0\"></path><text x=\"8\"  style=\"font-size:12px;color:#333333;fill:#333333;\" y=\"21\"></text></g><g class=\"highcharts-button\"  style=\"cursor:default;\" transform=\"translate(1248,10)\"><title>Reset zoom level 1:1</title><rect x=\"-4.5\" y=\"0.5\" width=\"68\" height=\"28\" strokeWidth=\"1\" fill=\"url(#highcharts-37)\" stroke=\"#CCCCCC\" stroke-width=\"1\" rx=\"2\" ry=\"2\"></rect><text x=\"0\"  style=\"color:black;fill:black;\" y=\"18\"><tspan>Zoom Out</tspan></text></g></svg>" };
		// The condition is constant, so svg always becomes the joined document and the initial
		// value is never rendered.
		if(true)
			svg = String.join("", Arrays.asList(arr));

		try {
			// A new instance rather than getInstance. This works only inside the class because the
			// constructor is private, and the class loader state is still shared because it is
			// static.
			SVGRasterizer svgRasterizer = new SVGRasterizer();
			// The output stream is discarded. A failure is logged by transcode and thrown, then
			// printed below.
			svgRasterizer.transcode(new ByteArrayOutputStream(), svg, MimeType.JPEG, 200.0f);
		} catch (Exception e) {
			// An exception thrown by transcode has already been logged there, so it is reported
			// twice: once in the log and once here.
			e.printStackTrace();
		}
		System.out.println("Finished");
		// Ends the JVM with status 0 whether or not transcoding succeeded, even if non-daemon
		// threads are still running.
		System.exit(0);
	}

}
