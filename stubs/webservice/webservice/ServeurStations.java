/*
 * Remplaçant du service web des stations (webservices.radio-app.example), qui ne peut être joint ici,
 * et des flux et logos qu'il nomme. Un serveur HTTP sur 127.0.0.1, à un port libre, que la JVM prend
 * comme proxy HTTP (http.proxyHost / http.proxyPort) : les adresses du code y arrivent telles quelles.
 * Il relit stubs/stations.tsv à chaque requête.
 *   GET .../myradio/json/    {"donnees":[{"id","nom","url","icone","pays"}, ...]}
 *   GET .../myradio/xml/ID/  <url>adresse actuelle</url>, 404 pour un id inconnu
 *   une adresse actuelle     un flux audio (octets envoyés pendant 20 s au plus)
 *   un logo                  une image PNG unie
 * Toute autre adresse : 404.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ServeurStations
{
	private final File fichier;

	private ServeurStations(File fichier)
	{
		this.fichier = fichier;
	}

	/** Démarre le serveur sur 127.0.0.1 et y dirige le HTTP de cette JVM ; rend le serveur. */
	public static HttpServer demarrer(File fichier) throws IOException
	{
		final ServeurStations serveur = new ServeurStations(fichier);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", serveur::repondre);
		http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "ServeurStations"); t.setDaemon(true); return t; }));
		http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		return http;
	}

	public static void main(String[] args) throws Exception
	{
		HttpServer http = demarrer(new File(args.length > 0 ? args[0] : "stubs/stations.tsv"));
		System.out.println("ServeurStations : 127.0.0.1:" + http.getAddress().getPort());
	}

	private List<String[]> stations() throws IOException
	{
		List<String[]> liste = new ArrayList<>();
		for (String ligne : Files.readAllLines(fichier.toPath(), StandardCharsets.UTF_8))
		{
			if (ligne.isEmpty() || ligne.startsWith("#")) continue;
			String[] c = (ligne + "\t ").split("\t");
			c[5] = c[5].trim();
			liste.add(c);
		}
		return liste;
	}

	private void repondre(HttpExchange echange) throws IOException
	{
		try
		{
			String adresse = echange.getRequestURI().toString();
			String chemin = echange.getRequestURI().getPath();
			List<String[]> stations = stations();
			if (chemin.endsWith("/myradio/json/"))
			{
				StringBuilder json = new StringBuilder("{\"donnees\":[");
				for (String[] s : stations)
				{
					if (json.charAt(json.length() - 1) == '}') json.append(',');
					json.append("{\"id\":\"").append(texte(s[0])).append("\",\"nom\":\"").append(texte(s[1]))
						.append("\",\"url\":\"").append(texte(s[2])).append("\",\"icone\":").append(valeur(s[3]))
						.append(",\"pays\":").append(valeur(s[4])).append('}');
				}
				envoyer(echange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (chemin.matches(".*/myradio/xml/[^/]+/"))
			{
				String id = chemin.replaceAll(".*/xml/([^/]+)/", "$1");
				for (String[] s : stations)
				{
					if (s[0].equals(id))
					{
						String url = s[5].isEmpty() ? s[2] : s[5];
						envoyer(echange, 200, "text/xml", ("<radio><id>" + id + "</id><url>" + url + "</url></radio>").getBytes(StandardCharsets.UTF_8));
						return;
					}
				}
			}
			for (String[] s : stations)
			{
				if (adresse.equals(s[5]))
				{
					diffuser(echange);
					return;
				}
				if (adresse.equals(s[3]))
				{
					envoyer(echange, 200, "image/png", logo(s[1]));
					return;
				}
			}
			envoyer(echange, 404, "text/plain", "Introuvable".getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			echange.close();
		}
	}

	private static String texte(String s)
	{
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// "null" dans le fichier devient le null de JSON
	private static String valeur(String s)
	{
		return s.equals("null") ? "null" : "\"" + texte(s) + "\"";
	}

	private static void envoyer(HttpExchange echange, int code, String type, byte[] corps) throws IOException
	{
		echange.getResponseHeaders().set("Content-Type", type);
		echange.sendResponseHeaders(code, corps.length);
		echange.getResponseBody().write(corps);
	}

	private static void diffuser(HttpExchange echange) throws IOException
	{
		echange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		echange.sendResponseHeaders(200, 0);
		OutputStream corps = echange.getResponseBody();
		byte[] trame = new byte[1024];
		long fin = System.currentTimeMillis() + 20000;
		try
		{
			while (System.currentTimeMillis() < fin)
			{
				corps.write(trame);
				corps.flush();
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// le lecteur a coupé
		}
	}

	private static byte[] logo(String nom) throws IOException
	{
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Color couleur = new Color(nom.hashCode() & 0xFFFFFF);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				image.setRGB(x, y, couleur.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
