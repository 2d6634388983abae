/*
 * Watches an input directory for PDF files and digitally signs each one with a PKCS#12
 * certificate, using iText. main reads firmaDigital.ini, checks that the configured paths can be
 * used, and then polls the directory once a second. For each PDF it reads its fields from the file
 * name, picks either a per-doctor certificate or a shared default one, and signs the file with
 * firmarPdf. It then posts a form notification with notificar_firma. Failed files are copied to an
 * error directory, and sources can be deleted after each attempt.
 */
package com.zalritra.itms.sign;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;

public class FirmaDigital {
	/**
	 * Copies the whole file in one channel transfer, from offset 0 to the source size. The
	 * destination is created or truncated, so an existing file at nombreDestino is overwritten.
	 */
	public static void copia(String NombreFuente, String nombreDestino) throws IOException {
		FileInputStream fis = new FileInputStream(NombreFuente);
		FileOutputStream fos = new FileOutputStream(nombreDestino);
		FileChannel canalFuente = fis.getChannel();
		FileChannel canalDestino = fos.getChannel();
		canalFuente.transferTo(0,canalFuente.size(), canalDestino);
		fis.close();
		fos.close();
	}

	/**
	 * Writes a certified copy of origen to destino. Any existing file at destino is replaced,
	 * because the output stream is opened before signing.
	 */
	public static void firmarPdf(
			String origen, String destino, String firma, String passKeyStore, 
			String passPrivateKey,String location,String pwd) throws Exception {
		// Create a Keystore and retrieve the private key
		KeyStore ks = KeyStore.getInstance("pkcs12");
		ks.load(new FileInputStream(firma), passKeyStore.toCharArray());
		// Only the first alias in the keystore is used, so each .p12 is expected to hold a single
		// key entry.
		String alias = ks.aliases().nextElement();
		PrivateKey key = (PrivateKey)ks.getKey(alias, passPrivateKey.toCharArray());
		Certificate[] chain = ks.getCertificateChain(alias);
		// This static iText flag affects the whole JVM. It lets PdfReader open sources protected
		// by an owner password.
		PdfReader.unethicalreading = true;

		// Create the reader and the stamper
		PdfReader reader = new PdfReader(origen);
		FileOutputStream fout = new FileOutputStream(destino);
		// The '\0' keeps the source PDF version in the signed output.
		PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');
		PdfSignatureAppearance sap = stp.getSignatureAppearance();
		sap.setCrypto(key, chain, null, PdfSignatureAppearance.SELF_SIGNED);		
		sap.setReason("Certificacion ITMS");
		sap.setLocation(location);
		// Certification with no changes allowed marks the document so that any later edit
		// invalidates the signature.
		sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
		// An empty pwd leaves the output unencrypted. Otherwise pwd becomes the AES-128 user
		// password and only printing is permitted. This must be set before stp.close(), which
		// writes the signed file.
		if (!pwd.isEmpty()) {
			stp.setEncryption(PdfWriter.ENCRYPTION_AES_128, pwd, null, PdfWriter.AllowPrinting);
		}
		stp.close();
		fout.close();
		reader.close();		
		System.out.println("Archivo Firmado:" + destino);
	}
	
	/**
	 * Demonio encargado de FIRMAR DIGITALMENTE archivos PDF.
	 */
	public static void main(String[] args) {
		// All settings start empty and are filled from firmaDigital.ini in the working directory.
		// The per-file fields below are reassigned for every file whose name parses.
		String pathLectura = "";
		String pathDestino = "";
		String pathError = "";
		String firma = "";
		String location = "";
		String passKeyStore = "";
		String passPrivateKey = "";
		String passPDFDefault = "";
		int borraFuente = 0;
		String rutPaciente = "";
		String infoID = "";
		String medID = "";
		String flagPassword = "";
		String firmaPassword = "";
		String separadorCampos = "";
		String nombreArchivoSalida = "";
		String nombreArchivoSalidaSinExt = "";
		String urlNotificacion = "";
		String repositorioCertificados = "";
		String KeyCertificados = "";
		String plataforma = "";
		FileInputStream streamArchivoIni; /*
											 * se cargan los patch de lectura,
											 * destino y de firma
											 */	
		

		try {
			Properties p = new Properties();
			streamArchivoIni = new FileInputStream("firmaDigital.ini");
			p.load(streamArchivoIni);
			// definimos los parametros a usar
			pathLectura = p.getProperty("pathLectura");
			pathError = p.getProperty("pathError");
			pathDestino = p.getProperty("pathDestino");
			firma = p.getProperty("firma");
			location = p.getProperty("location");
			passKeyStore = p.getProperty("passKeyStore");
			passPrivateKey = p.getProperty("PrivateKey");
			// borraFuente must be an integer. Only the value 1 enables deleting sources.
			borraFuente = Integer.parseInt(p.getProperty("borraFuente"));
			passPDFDefault = p.getProperty("passPDFDefault");
			separadorCampos = p.getProperty("separadorCampos");
			urlNotificacion = p.getProperty("urlNotificacion");
			repositorioCertificados = p.getProperty("repositorioCertificados");
			KeyCertificados = p.getProperty("KeyCertificados");
			streamArchivoIni.close();
			boolean firma_ITMS = false;

			/* checkeo los parametros obtenidos */
			
			if(separadorCampos == null) {
				throw new NullPointerException("No existe separador de campos en archivo ini"); 
			}

			if(pathLectura == null) {
				throw new NullPointerException("No existe pathLectura en archivo ini"); 
			}

			if(pathDestino == null) {
				throw new NullPointerException("No existe pathDestino en archivo ini"); 
			}

			if(repositorioCertificados == null) {
				throw new NullPointerException("No existe repositorioCertificados en archivo ini"); 
			}

			if(KeyCertificados == null) {
				throw new NullPointerException("No existe KeyCertificados en archivo ini"); 
			}
			
			File fc;
			fc = new File(repositorioCertificados);

			if(!fc.canRead()) {
				throw new NullPointerException("No se puede leer repositorio de certificados " + repositorioCertificados);
			}

			fc = new File(pathLectura);

			if(!fc.canRead()) {
				throw new NullPointerException("No se puede leer diretorio de origen " + pathLectura);
			}
			
			fc = new File(pathDestino);

			// pathDestino, pathError and the certificate paths are later joined by plain string
			// concatenation. The directory values therefore need their trailing separator.
			if(!fc.canWrite()) {
				throw new NullPointerException("No se puede escribir diretorio de destino " + pathDestino);
			}

			/* si pasa de aca ya puedo empezar a leer archivos */

			System.out.println("Demonio de firma digital de PDF V. 1.1");
			System.out.println("Esperando archivos en:" + pathLectura);
			System.out.println("");

			File dir = new File(pathLectura);

			boolean firmaOK = false;
			boolean passOK = false;
			byte[] USER_PASS = passPDFDefault.getBytes();
			USER_PASS = "".getBytes();
			int lim =0;
			// sin borraFuente cada archivo se procesa una sola vez, hasta que cambie
			Set<String> procesados = new HashSet<>();
			// Polls forever while pathLectura exists as a directory, sleeping one second between
			// scans.
			while (dir.isDirectory()) {
				// Obtenemos todos los pdf del directorio
				File[] archivos = dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".pdf");
					}
				});

				for (int i = 0; archivos != null && i < archivos.length; i++) {
					System.gc();
					String name = archivos[i].getAbsolutePath();
					// With borraFuente set to 1 the set is not consulted, because the processed
					// sources are deleted.
					if (borraFuente != 1 && !procesados.add(name + archivos[i].lastModified())) {
						continue;
					}
					String aliasKey = "";
					passOK = false;
					
					// hacemos un split al nombre del archivo con el formato
					// plataforma_flagPassword_rutPaciente_infoId_medId[_alias].pdf
					if (archivos[i].getName().contains(separadorCampos)) {
						String[] nombreArchivoPdf = archivos[i].getName().replace(".pdf", "").split(separadorCampos);
						// Fewer than five fields leaves passOK false. The file is then neither
						// signed nor copied to pathError, but it is still deleted when borraFuente
						// is 1.
						if (nombreArchivoPdf.length > 4) {
							plataforma = nombreArchivoPdf[0];
							flagPassword = nombreArchivoPdf[1];
							rutPaciente = nombreArchivoPdf[2];
							infoID = nombreArchivoPdf[3];
							medID = nombreArchivoPdf[4];
							if(nombreArchivoPdf.length > 5 ) {
								aliasKey= nombreArchivoPdf[5];
							} else {
								aliasKey="";
							}
							nombreArchivoSalida = infoID + ".pdf";
							nombreArchivoSalidaSinExt = infoID + ".pdf";					
							passOK = true;
							// The flag is matched without regard to case. Any value other than
							// "si" produces an unencrypted output.
							if (flagPassword.toLowerCase().equals("si"))
								firmaPassword = rutPaciente;
							else
								firmaPassword = "";
						} else {
							System.out.println("El archivo no tiene el formato esperado : " + archivos[i].getName());	
						}
					} else {
						System.out.println("El archivo no tiene el formato esperado  " + archivos[i].getName());						
					}
					try {
						System.out.println("Leyendo archivo :" + name);
						// llamamos al método encargado de firmar el archivo

						if (passOK) {
							// A doctor-specific keystore at
							// repositorioCertificados/medID/medID.p12 is used when it exists as a
							// regular file. Otherwise the shared itms/itms.p12 is used with the
							// configured passwords.
							File f = new File(repositorioCertificados + "/" + medID + "/" + medID + ".p12");
							if (!(f.exists() && !f.isDirectory())) {
								System.out.println("Usando firma por defecto ITMS.");
								firma_ITMS = true;
								firma = repositorioCertificados + "/" + "itms" + "/" + "itms" + ".p12";
								passPrivateKey = p.getProperty("PrivateKey");
								firmarPdf(name, pathDestino + nombreArchivoSalida, firma, passKeyStore, passPrivateKey, location,
										firmaPassword);
							} else {
								System.out.println("Usando firma de médico.");
								firma_ITMS = false;
								firma = repositorioCertificados + "/" + medID + "/" + medID + ".p12";
								// For a doctor certificate, the keystore password is stored in the
								// doctor's keyDigital file, decrypted with KeyCertificados. The
								// private-key password is the optional sixth name field, which is
								// empty when absent.
								String textKey = new String(
									    Files.readAllBytes(Paths.get(repositorioCertificados + "/" + medID + "/" + "keyDigital")), 
									    StandardCharsets.ISO_8859_1);
								String passKey = decrypt(textKey, KeyCertificados);
								firmarPdf(name, pathDestino + nombreArchivoSalida, firma, passKey, aliasKey, location,
										firmaPassword);
							}
							firmaOK = true;
							// The notification runs only after signing succeeds. If it throws, the
							// file takes the error path below even though the signed output has
							// already been written.
							notificar_firma(urlNotificacion, infoID, medID,firma_ITMS?"itms":medID, pathDestino + nombreArchivoSalida, rutPaciente);
						}

					} catch (Exception e) {
						firmaOK = false;
						e.printStackTrace();
						System.out.println("Error al firmar el archivo PDF: " + archivos[i].getName());
						System.out.println("Error : " + e.getMessage());
						try {
							copia(archivos[i].getAbsolutePath(), pathError + archivos[i].getName());
							copia(name, pathError + archivos[i].getName().replace(".fin", ".pdf"));
						} catch (IOException ex) {
							// sin copia en pathError el archivo fuente no se borra
							System.out.println("No se pudo copiar a " + pathError + " : " + ex.getMessage());
							// Skipping here leaves the source in place even when borraFuente is 1.
							continue;
						}
					}

					// si borraFuente es 1 se debe borrar el archivo fuente
					if (borraFuente == 1) {
						// With borraFuente set to 1, the source is deleted after every attempt
						// that reaches this point, whether it was signed or not.
						if (archivos[i].delete()) {
							File delPdf = new File(name);
							if (delPdf.delete()) {
								System.out.println("El fichero ha sido borrado satisfactoriamente");
							}
						} else {
							System.out.println("El fichero no puede ser borrado");
						}

					}
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					System.out.println("Se cayo el sleep");
				}
				lim+=1;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the five values as a URL-encoded form in a POST body. The HashMap determines the
	 * parameter order. IO errors propagate to the caller.
	 */
	public static void notificar_firma(String urlNotifica, String infoId, String MedId,String propietarioFirma, String RutaPdf, String RutPaciente) throws IOException, ExecutionException, InterruptedException {
		URL url = new URL(urlNotifica);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);

		Map<String, String> arguments = new HashMap<>();
		arguments.put("infoId", infoId);
		arguments.put("mediId", MedId);
		arguments.put("propietarioFirma",propietarioFirma);
		arguments.put("rutaPdf", RutaPdf);
		arguments.put("paciRut", RutPaciente);
		System.out.println("Enviando Notificación a " + urlNotifica);
		// armamos los parametros del formulario
		StringJoiner sj = new StringJoiner("&");
		for (Map.Entry<String, String> entry : arguments.entrySet()) {
			sj.add(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
			System.out.println("Parametro "+entry.getKey() + " = "+entry.getValue());
		}
		// enviamos los parametros en el cuerpo del Request
		byte[] out = sj.toString().getBytes(StandardCharsets.UTF_8);
		// The fixed length and the headers must be set before connect(), and the body is written
		// after it.
		http.setFixedLengthStreamingMode(out.length);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		http.connect();
		try (OutputStream os = http.getOutputStream()) {
			os.write(out);
		}

		// Reading the response message waits for the server to answer and completes the exchange.
		// The status is only printed.
		System.out.println("Respuesta Notificación " + http.getResponseMessage());
	}


	// Decodifica el texto en Base64 y resta a cada caracter el caracter correspondiente de la clave
	public static String decrypt(String text, String key) {
		String result = "";
		byte[] byteArray = Base64.getDecoder().decode(text.getBytes(StandardCharsets.ISO_8859_1));
		String decodedString = new String(byteArray,StandardCharsets.ISO_8859_1);

		for (int i = 0; i < decodedString.length(); i++) {
			String cara = decodedString.substring(i, i + 1);
			// The key is applied shifted by one position: character i uses key index (i-1) mod key
			// length. With a key length of 3, i=0 gives -1, which wraps to 2, i=1 gives 0, and i=3
			// gives 2 again.
			int iKeyChar = i % key.length() - 1;
			if (iKeyChar == -1) {
				iKeyChar = key.length() - 1;
			}
			String keychar = key.substring(iKeyChar, iKeyChar + 1);
			// The result is a plain code-unit subtraction, cast back to char. For example, 'd'
			// (100) minus '1' (49) gives '3' (51).
			result += (char) (ord(cara) - ord(keychar));
		}
		return result;
	}

	/**
	 * Returns the UTF-16 code of the first character. An empty string makes charAt throw, which is
	 * caught, and 0 is returned instead.
	 */
	public static int ord(String sChar) {
		int ascii_code;
		try {
			ascii_code = sChar.charAt(0);
		} catch (Exception e) {
			System.out.println("crypto ord error: " + e.getMessage());
			ascii_code = 0;
		}
		return ascii_code;
	}


}
