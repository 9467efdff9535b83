/*
 * Runs a demo that reads an SDK directory, an assets path and a page URL from the command line,
 * starts Ultralight warm-up, and then builds an SdlApp with a 1024x768 window. Inside the app's
 * use block it prints version info and creates a full-size, focused overlay that mirrors the page
 * title to the window. It then attaches printers for console messages and load failures, loads
 * either the given URL or the embedded demo page, and enters the app's run loop.
 */
@file:JvmName("SdlExample")

package gg.quavitia.ultralight.sdl.example

import gg.quavitia.ultralight.Ultralight
import gg.quavitia.ultralight.sdl.SdlApp
import gg.quavitia.ultralight.sdl.SdlAppOptions
import gg.quavitia.ultralight.sdl.SdlLibrary
import gg.quavitia.ultralight.sdl.SdlWindowOptions
import gg.quavitia.ultralight.warmUpInBackground
import java.nio.file.Files
import java.nio.file.Path

/**
 * A minimal example that renders a web page with Ultralight inside a SDL3 window,
 * keeping the SDL window title in sync with the page title.
 */
public fun main(args: Array<String>) {
    // Arguments are read left to right: --sdk and --assets each consume the next argument, and any
    // other argument becomes the URL, with the last one winning. For example, [--sdk, /opt/ul,
    // page.html] gives sdkPath /opt/ul and url page.html. A trailing --sdk with nothing after it
    // leaves sdkPath null.
    var sdkPath: String? = null
    var assetsPath: String? = null
    var url: String? = null
    var i = 0
    while (i < args.size) {
        when (val arg = args[i]) {
            "--sdk" -> sdkPath = args.getOrNull(++i)
            "--assets" -> assetsPath = args.getOrNull(++i)
            else -> url = arg
        }
        i++
    }

    // An explicit --sdk path is used without checking that it exists. Otherwise ./sdk is used only
    // if it is a directory, and sdk is null if it is not.
    val sdk = sdkPath?.let { Path.of(it) } ?: Path.of("./sdk").takeIf { Files.isDirectory(it) }
    Ultralight.warmUpInBackground(sdk)

    val app = SdlApp(
        SdlAppOptions(
            window = SdlWindowOptions(title = "Ultralight on SDL3", width = 1024, height = 768),
            assetsPath = assetsPath,
        ),
    )
    app.use {
        println("Ultralight ${Ultralight.versionString}, SDL ${SdlLibrary.version}")
        println("OpenGL ${app.window.glVersion}, display scale ${app.window.displayScale}")

        val overlay = app.createOverlay(fillWindow = true, focus = true)
        overlay.updatesWindowTitle = true
        overlay.view.onAddConsoleMessage = { message ->
            println("[${message.level}] ${message.message} (${message.sourceId}:${message.lineNumber})")
        }
        overlay.view.onFailLoading = { failure ->
            println("Failed to load ${failure.url}: ${failure.description}")
        }
        // With no URL argument, the embedded demo page is shown. Both handlers above are already
        // attached when loading starts.
        if (url == null) overlay.view.loadHtml(DEMO_HTML) else overlay.view.loadUrl(url)

        app.run()
    }
}

private val DEMO_HTML = """
    <!DOCTYPE html>
    <html>
    <head>
      <meta charset="utf-8">
      <title>Ultralight on SDL3</title>
      <style>
        body { font-family: sans-serif; margin: 0; padding: 24px; background: #1e2430; color: #e8ecf4; }
        h1 { margin-top: 0; }
        button { font-size: 16px; padding: 8px 16px; border: 0; border-radius: 6px; background: #4f8cff; color: white; cursor: pointer; }
        button:hover { background: #6ba0ff; }
        input, textarea { font-size: 16px; padding: 6px; width: 320px; border-radius: 4px; border: 1px solid #55607a; }
        #log { height: 120px; overflow: auto; background: #151a24; padding: 8px; margin-top: 16px; font-family: monospace; }
        .row { margin: 12px 0; }
      </style>
    </head>
    <body>
      <h1>Ultralight on SDL3</h1>
      <div class="row"><button id="count">Clicked 0 times</button></div>
      <div class="row"><input id="text" placeholder="Type here"></div>
      <div class="row"><textarea id="area" rows="3" placeholder="Multi-line text"></textarea></div>
      <div class="row"><a href="https://ultralig.ht" style="color:#9cc2ff">A link (hand cursor)</a></div>
      <div id="log">Scroll me with the mouse wheel.<br>${(1..40).joinToString("<br>") { "Line $it" }}</div>
      <script>
        var clicks = 0;
        document.getElementById('count').addEventListener('click', function (e) {
          clicks++;
          e.target.textContent = 'Clicked ' + clicks + ' times';
          console.log('button clicked ' + clicks);
        });
        document.getElementById('text').addEventListener('input', function (e) {
          console.log('input: ' + e.target.value);
        });
      </script>
    </body>
    </html>
""".trimIndent()
