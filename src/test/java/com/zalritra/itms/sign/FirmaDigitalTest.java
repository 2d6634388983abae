/*
 * Runs FirmaDigital as a separate JVM daemon inside a temporary folder and checks what it leaves
 * behind. Each test writes a firmaDigital.ini copied from the project with a few keys overridden,
 * and places input files under in. It then starts the daemon and watches demonio.log, the in, out
 * and err folders, and the form posts the daemon sends to a local HttpServer. The checks cover
 * signing, password protection, moving and discarding files, notification fields, startup failure
 * and decrypt.
 */
package com.zalritra.itms.sign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmaDigitalTest {
	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	// firmaDigital.ini del proyecto, con la url y el repositorio de esta prueba
	private File escribirIni(String urlNotificacion, String claveOmitida, String borraFuente) throws Exception {
		File dir = carpeta.newFolder();
		Properties p = new Properties();
		try (FileInputStream fis = new FileInputStream("firmaDigital.ini")) {
			p.load(fis);
		}
		p.setProperty("urlNotificacion", urlNotificacion);
		p.setProperty("borraFuente", borraFuente);
		// Points the daemon at the test resource folder /certificados, keeping a trailing
		// separator after the path.
		p.setProperty("repositorioCertificados", new File(getClass().getResource("/certificados").toURI()) + "/");
		// Callers pass the name of a key to drop, as sinSeparadorDeCamposNoArranca does with
		// separadorCampos; the other tests pass an empty name.
		p.remove(claveOmitida);
		try (FileOutputStream fos = new FileOutputStream(new File(dir, "firmaDigital.ini"))) {
			p.store(fos, null);
		}
		return dir;
	}

	private Process demonio(File dir) throws Exception {
		// The child uses the same classpath and runs with dir as its working directory, so it
		// reads the ini written there and resolves in, out and err inside it. Stdout and stderr
		// are merged into demonio.log, which esperar and the failure messages read.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), FirmaDigital.class.getName())
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "demonio.log")).start();
	}

	// espera a que el demonio escriba el texto y luego dos vueltas más, sin caerse
	private static void esperar(File dir, Process proceso, String texto) throws Exception {
		File log = new File(dir, "demonio.log");
		// Polls every 100 ms and gives up after 600 tries, about 60 s, or as soon as the process
		// has died.
		for (int i = 0; !new String(Files.readAllBytes(log.toPath())).contains(texto); i++) {
			assertTrue(i < 600 && proceso.isAlive());
			Thread.sleep(100);
		}
		// The extra 2.5 s lets the daemon keep running after the awaited text, so a later crash or
		// repeated work shows up; the log is the assertion message.
		Thread.sleep(2500);
		assertTrue(new String(Files.readAllBytes(log.toPath())), proceso.isAlive());
	}

	private static HttpServer receptor(List<Map<String, String>> notificaciones) throws Exception {
		// Port 0 binds a free port, which the tests read back through getAddress to build
		// urlNotificacion.
		HttpServer receptor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		receptor.createContext("/", intercambio -> {
			try {
				// Only the first line of the body is parsed, and each request adds exactly one map
				// to the shared list.
				notificaciones.add(parametros(new BufferedReader(
						new InputStreamReader(intercambio.getRequestBody(), StandardCharsets.UTF_8)).readLine()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// A length of -1 sends the 200 response with no body.
			intercambio.sendResponseHeaders(200, -1);
			intercambio.close();
		});
		receptor.start();
		return receptor;
	}

	private static void escribirPdf(File archivo) throws Exception {
		Document documento = new Document();
		try (OutputStream os = new FileOutputStream(archivo)) {
			PdfWriter.getInstance(documento, os);
			documento.open();
			documento.add(new Paragraph("Informe"));
			documento.close();
		}
	}

	private static Map<String, String> parametros(String formulario) throws Exception {
		Map<String, String> mapa = new HashMap<>();
		for (String par : formulario.split("&")) {
			// The limit of 2 keeps any later '=' inside the value, and each pair must contain an
			// '='.
			String[] campo = par.split("=", 2);
			mapa.put(URLDecoder.decode(campo[0], "UTF-8"), URLDecoder.decode(campo[1], "UTF-8"));
		}
		return mapa;
	}

	private static void verificarFirma(PdfReader lector, String firmante) throws Exception {
		// Requires certification with no changes allowed, a valid first signature, and the
		// expected signer subject name.
		assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, lector.getCertificationLevel());
		AcroFields campos = lector.getAcroFields();
		PdfPKCS7 pkcs7 = campos.verifySignature(campos.getSignatureNames().get(0));
		assertTrue(pkcs7.verify());
		assertEquals(firmante, pkcs7.getSigningCertificate().getSubjectX500Principal().getName());
	}

	@Test
	public void firmaNotificaYDescartaCadaArchivoDeLaCarpeta() throws Exception {
		// Synchronized because the server handler adds entries on its own threads while the test
		// thread reads the list.
		List<Map<String, String>> notificaciones = Collections.synchronizedList(new ArrayList<>());
		HttpServer receptor = receptor(notificaciones);
		File dir = escribirIni("http://localhost:" + receptor.getAddress().getPort() + "/notificacion", "", "1");
		File lectura = new File(dir, "in");
		File destino = new File(dir, "out");
		File error = new File(dir, "err");
		lectura.mkdir();
		destino.mkdir();
		error.mkdir();

		// Four inputs: two names in the web_ pattern that hold a PDF, one PDF whose name fits no
		// pattern, and one pattern name holding plain text.
		File informe = new File(lectura, "web_no_12345678-9_1001_0.pdf");
		escribirPdf(informe);
		Files.copy(informe.toPath(), new File(lectura, "web_si_12345678-9_2002_77_medpass.pdf").toPath());
		Files.copy(informe.toPath(), new File(lectura, "zzz.pdf").toPath());
		Files.write(new File(lectura, "web_no_12345678-9_3003_0.pdf").toPath(), "no es un pdf".getBytes());

		Process proceso = demonio(dir);
		try {
			// Waits, at most about 60 s, until the daemon has taken every file out of in.
			for (int i = 0; lectura.list().length > 0; i++) {
				if (i == 600 || !proceso.isAlive()) {
					fail(new String(Files.readAllBytes(new File(dir, "demonio.log").toPath())));
				}
				Thread.sleep(100);
			}
			// With in removed, the test expects the daemon to exit on its own within 30 s.
			lectura.delete();
			assertTrue(proceso.waitFor(30, TimeUnit.SECONDS));
		} finally {
			proceso.destroy();
			receptor.stop(0);
		}

		// zzz.pdf ends up in neither out nor err, and each signed file is renamed to its id field.
		assertEquals(new HashSet<>(Arrays.asList("1001.pdf", "2002.pdf")), new HashSet<>(Arrays.asList(destino.list())));
		assertArrayEquals(new String[] {"web_no_12345678-9_3003_0.pdf"}, error.list());
		verificarFirma(new PdfReader(new File(destino, "1001.pdf").getPath()), "CN=ITMS");
		File protegido = new File(destino, "2002.pdf");
		try {
			new PdfReader(protegido.getPath());
			fail("2002.pdf abre sin clave");
		} catch (BadPasswordException e) {
			// The si file needs the patient's RUT as its password and is signed with the
			// certificate of doctor 77, while the medical id 0 file uses the ITMS certificate.
			verificarFirma(new PdfReader(protegido.getPath(), "12345678-9".getBytes()), "CN=Medico 77");
		}
		// The text file gets no notification. propietarioFirma is itms when mediId is 0 and
		// otherwise the doctor id, and the set comparison ignores arrival order.
		assertEquals(2, notificaciones.size());
		assertEquals(new HashSet<>(Arrays.asList(
				parametros("infoId=1001&mediId=0&propietarioFirma=itms&rutaPdf=out/1001.pdf&paciRut=12345678-9"),
				parametros("infoId=2002&mediId=77&propietarioFirma=77&rutaPdf=out/2002.pdf&paciRut=12345678-9"))),
				new HashSet<>(notificaciones));
	}

	@Test
	public void sinBorrarFuenteFirmaYNotificaCadaArchivoUnaVez() throws Exception {
		List<Map<String, String>> notificaciones = Collections.synchronizedList(new ArrayList<>());
		HttpServer receptor = receptor(notificaciones);
		// With borraFuente set to 0 the source stays in in, and exactly one notification shows it
		// is not signed again on later rounds.
		File dir = escribirIni("http://localhost:" + receptor.getAddress().getPort() + "/notificacion", "", "0");
		new File(dir, "in").mkdir();
		new File(dir, "out").mkdir();
		escribirPdf(new File(dir, "in/web_no_12345678-9_1001_0.pdf"));
		Process proceso = demonio(dir);
		try {
			esperar(dir, proceso, "Respuesta Notificaci");
		} finally {
			proceso.destroy();
			receptor.stop(0);
		}
		assertEquals(1, notificaciones.size());
	}

	@Test
	public void sinCarpetaDeErrorSigueYConservaElArchivo() throws Exception {
		// Port 1 on localhost stands for an unreachable receiver. No err folder is created, so the
		// failed file must stay in in while the daemon keeps running.
		File dir = escribirIni("http://localhost:1/notificacion", "", "1");
		File fallido = new File(dir, "in/web_no_12345678-9_3003_0.pdf");
		fallido.getParentFile().mkdir();
		new File(dir, "out").mkdir();
		Files.write(fallido.toPath(), "no es un pdf".getBytes());
		Process proceso = demonio(dir);
		try {
			esperar(dir, proceso, "Error al firmar");
		} finally {
			proceso.destroy();
		}
		assertTrue(fallido.exists());
	}

	@Test
	public void sinSeparadorDeCamposNoArranca() throws Exception {
		File dir = escribirIni("http://localhost:1/notificacion", "separadorCampos", "1");
		Process proceso = demonio(dir);
		assertTrue(proceso.waitFor(30, TimeUnit.SECONDS));
		// Startup must end with a non-zero exit code and the message in the log.
		assertNotEquals(0, proceso.exitValue());
		String salida = new String(Files.readAllBytes(new File(dir, "demonio.log").toPath()));
		assertTrue(salida, salida.contains("No existe separador de campos en archivo ini"));
	}

	@Test
	public void decryptRestaLaClaveAlTextoBase64() {
		// The expected result matches the password suffix in the si fixture's file name.
		assertEquals("medpass", FirmaDigital.decrypt("0sjQ0dfY1g==", "clave"));
	}
}
