/*
 * Downloads an MSI installer in the background, then hands the install off to a PowerShell script
 * and shuts the application down. downloadAndInstall starts a thread that clears the temp update
 * folder and calls downloadFileWithProgress. That method streams the file to disk and reports each
 * step through sendProgressMessage as a JSON text frame on the given WebSocket channel. The thread
 * then writes and starts the script, closes the WebSocket, saves the state vector and exits. The
 * order matters: the script waits for the AIRCtray process to end before running msiexec, so the
 * JVM must exit after launching it.
 */
package pt.airc.tray.update;

import com.google.gson.Gson;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.Application;
import pt.airc.tray.debug.DebugLogger;
import pt.airc.tray.util.VectorUtil;
import pt.airc.tray.websockets.WebSocketMessage;

public class AutoUpdater {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoUpdater.class);

    /**
     * Descarrega o instalador MSI da URL dada e lança-o através de um script PowerShell,
     * terminando depois a aplicação.
     *
     * @param updateUrl URL do instalador
     * @param ctx       contexto WebSocket para reportar progresso ao frontend
     */
    public static void downloadAndInstall(String updateUrl, ChannelHandlerContext ctx) {
        // The caller returns at once. Any exception before System.exit is caught at the end of the
        // lambda, logged, and leaves the application running.
        new Thread(() -> {
            try {
                LOGGER.info("Auto-update: a descarregar instalador de {}", updateUrl);

                // If the TEMP variable is unset, Paths.get receives null and throws, which ends in
                // the catch below.
                Path updateDir = Paths.get(System.getenv("TEMP"), "AIRC", "AIRCtray", "update");
                Files.createDirectories(updateDir);

                // Limpar ficheiros anteriores da pasta de atualização
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(updateDir)) {
                    // Delete failures are ignored, for example a locked file or a non-empty
                    // subfolder. A leftover MSI is still overwritten, because the download
                    // truncates it.
                    for (Path p : stream) {
                        try { Files.delete(p); } catch (Exception ignored) {}
                    }
                }

                // Fixed file names let the next run's cleanup and the generated script find the
                // installer in the same place.
                Path installerPath = updateDir.resolve("AIRCtray_update.msi");

                // Descarregar com reporte de progresso via WebSocket
                downloadFileWithProgress(updateUrl, installerPath, ctx);
                LOGGER.info("Auto-update: instalador guardado em {}", installerPath.toAbsolutePath());

                String msiPath = installerPath.toAbsolutePath().toString();
                // Script PS1 que aguarda o fecho do AIRCtray e lança o instalador
                Path ps1Path = updateDir.resolve("airctray_update.ps1");

                // Aspas simples duplicadas para não quebrar a string PowerShell entre plicas
                String ps1 = "# Aguarda que o processo AIRCtray encerre (max 30s)\r\n"
                        + "$proc = Get-Process -Name 'AIRCtray' -ErrorAction SilentlyContinue\r\n"
                        + "if ($proc) { $proc | Wait-Process -Timeout 30 -ErrorAction SilentlyContinue }\r\n"
                        + "\r\n"
                        + "# Instala a nova versão com elevação UAC\r\n"
                        + "Start-Process -FilePath 'msiexec' -ArgumentList '/i \"" + msiPath.replace("'", "''") + "\"' -Verb RunAs -Wait\r\n";

                // The default options create the file or truncate an existing one, so a script
                // from an earlier attempt is replaced.
                Files.write(ps1Path, ps1.getBytes(StandardCharsets.UTF_8));
                LOGGER.info("Auto-update: PS1 gerado em {} - conteúdo:\n{}", ps1Path.toAbsolutePath(), ps1);

                // The process is started but not awaited. "-ExecutionPolicy Bypass" lets the
                // script file run whatever the local policy is.
                new ProcessBuilder("powershell", "-ExecutionPolicy", "Bypass", "-File", ps1Path.toString()).start();
                LOGGER.info("Auto-update: PS1 lançado - o instalador aguarda fecho do AIRCtray e instala");

                // Fecho gracioso do WebSocket antes de terminar
                try {
                    // Status 1000 is a normal closure. The wait is capped at 2 s so that a stalled
                    // channel cannot hold up the exit.
                    if (ctx != null && ctx.channel().isActive()) {
                        ctx.channel().writeAndFlush(new CloseWebSocketFrame(1000, "update"))
                                .awaitUninterruptibly(2000, TimeUnit.MILLISECONDS);
                    }
                } catch (Exception ignored) {}

                // Guardar o vector de estado antes de terminar
                VectorUtil.dumpVectorToFile(Application.FILE_VECTOR);
                // The script's Wait-Process gives up after 30 s. If this JVM is still alive by
                // then, msiexec starts anyway.
                System.exit(0);

            } catch (Exception e) {
                LOGGER.error("Auto-update: falha no processo de atualização", e);
                DebugLogger.logExcecao("UPDATE", e.getLocalizedMessage());
            }
        }, "AutoUpdater").start();
    }

    private static void downloadFileWithProgress(String fileUrl, Path destination,
                                                 ChannelHandlerContext ctx) throws IOException {
        // Suporta HTTP e HTTPS conforme o protocolo da URL
        boolean isHttps = fileUrl.toLowerCase().startsWith("https");
        HttpURLConnection conn = isHttps
                ? (HttpsURLConnection) new URL(fileUrl).openConnection()
                : (HttpURLConnection) new URL(fileUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(120000);
        conn.connect();

        int responseCode = conn.getResponseCode();
        // Any status code other than 200 aborts the download, and the partial setup is left for
        // the next run's cleanup.
        if (responseCode != 200) {
            conn.disconnect();
            throw new IOException("Erro ao descarregar instalador: HTTP " + responseCode);
        }

        // This is -1 when the server sends no Content-Length, which selects the estimate branch
        // below.
        long totalBytes = conn.getContentLengthLong();
        try (InputStream in = conn.getInputStream();
             OutputStream out = Files.newOutputStream(destination,
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            byte[] buffer = new byte[8192];
            long bytesRead = 0;
            int n;
            // Starting at -1 lets a first chunk that rounds to 0% be reported as 0%.
            int lastPercent = -1;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bytesRead += n;
                if (ctx != null && ctx.channel().isActive()) {
                    int percent;
                    if (totalBytes > 0) {
                        // Integer division, for example 5 MB read of 20 MB gives 5·100/20 = 25.
                        percent = (int) (bytesRead * 100 / totalBytes);
                    } else {
                        // Sem Content-Length: estima progresso supondo um instalador de ~20MB,
                        // limitado a 95%
                        percent = (int) Math.min((bytesRead * 95) / (20 * 1024 * 1024), 95);
                    }
                    // Enviar apenas a cada 5%
                    if (percent != lastPercent && percent % 5 == 0) {
                        // Only exact multiples of 5 are sent. If one chunk jumps from 23% to 27%,
                        // 25% is never reported.
                        lastPercent = percent;
                        sendProgressMessage(ctx, percent);
                    }
                }
            }
            // Garantir que 100% chega ao frontend ao terminar
            if (ctx != null && ctx.channel().isActive()) {
                // When the length is known and the last chunk already reached 100%, the frontend
                // receives 100% twice.
                sendProgressMessage(ctx, 100);
            }
        } finally {
            // Runs even when reading or writing throws, so the connection is always released.
            conn.disconnect();
        }
    }

    /**
     * Send errors are swallowed so that a closed or failing channel never interrupts the download.
     */
    private static void sendProgressMessage(ChannelHandlerContext ctx, int percent) {
        try {
            WebSocketMessage progress = new WebSocketMessage();
            progress.setType("AUTOUPDATE_PROGRESS");
            // The percentage travels as text, for example "45%", not as a number.
            progress.setProgressMessage(percent + "%");
            ctx.channel().writeAndFlush(new TextWebSocketFrame(new Gson().toJson(progress)));
        } catch (Exception ignored) {}
    }
}
