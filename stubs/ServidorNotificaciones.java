/*
 * Stand-in for the ITMS platform that receives FirmaDigital.notificar_firma's POST.
 * Run it with `java stubs/ServidorNotificaciones.java`: it listens on localhost:8089,
 * prints each request's path and its decoded form parameters, and answers 200 OK.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ServidorNotificaciones {
	public static void main(String[] args) throws Exception {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		servidor.createContext("/", intercambio -> {
			System.out.println("Notificación recibida en " + intercambio.getRequestURI().getPath());
			try (InputStream is = intercambio.getRequestBody()) {
				String cuerpo = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				for (String par : cuerpo.split("&")) {
					String[] campo = par.split("=", 2);
					System.out.println("  " + URLDecoder.decode(campo[0], "UTF-8") + " = "
							+ (campo.length > 1 ? URLDecoder.decode(campo[1], "UTF-8") : ""));
				}
			}
			byte[] respuesta = "OK".getBytes(StandardCharsets.UTF_8);
			intercambio.sendResponseHeaders(200, respuesta.length);
			try (OutputStream os = intercambio.getResponseBody()) {
				os.write(respuesta);
			}
		});
		servidor.start();
		System.out.println("Servidor de notificaciones escuchando en http://localhost:8089/");
	}
}
