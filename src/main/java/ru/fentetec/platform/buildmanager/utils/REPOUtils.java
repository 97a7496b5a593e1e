/*
 * Wraps two HTTP clients that share one base URL and one set of credentials: an Artifactory client
 * for downloads and name searches, and a Jersey client with basic auth that queries the REST asset
 * search at service/rest/v1/search/assets. The Nexus search cuts version-like parts out of a file
 * name to get a base name. It then queries assets by that name and follows continuation tokens,
 * returning the "path" of every item on every page. The Nexus download only throws. Both clients
 * are built once in the constructor, so the URL and credentials are fixed for the life of an
 * instance.
 */
package ru.fentetec.platform.buildmanager.utils;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.ArtifactoryClientBuilder;
import org.jfrog.artifactory.client.DownloadableArtifact;
import org.jfrog.artifactory.client.RepositoryHandle;
import org.jfrog.artifactory.client.Searches;
import org.jfrog.artifactory.client.model.RepoPath;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.configuration.utils.Utils;

public class REPOUtils {

	
	private static Logger logger = Logger.getLogger(REPOUtils.class);
	/**
	 * The constructor always overwrites this default before any client is built.
	 */
	private String repoUrl = "http://localhost/artifactory";	

	private Artifactory artifactory;
	
	/**
	 * service points at the repository URL with "repository" removed. searchQuery is the shared
	 * asset-search resource that each search extends with its own query parameters.
	 */
	final WebResource service;
	final WebResource searchQuery;
	
	public REPOUtils(String repoUrl, String user, String pass){
		// This has to run before getService, because getBaseURI reads repoUrl. Calling setRepoUrl
		// later changes neither client.
		setRepoUrl(repoUrl);
		
		setArtifactory(ArtifactoryClientBuilder.create().setUrl(repoUrl).setUsername(user).setPassword(pass).build());	
		
		service = getService(user, pass);
		searchQuery = service
		        .path("service").path("rest").path("v1")
		        .path("search")
		        .path("assets");
	}
	

	// ARTIFACTORY SPECIFIC METHODS
	
	public void downloadFileInArtifactory(String repo, String path, String destPath) throws IOException {
		logger.debug(Messages.getString("REPOUtils.DownlodingFromArtifactory"));
		RepositoryHandle repository = artifactory.repository(repo);
		DownloadableArtifact artifact = repository.download(path);		
		// The artifact's download stream is handed straight to Utils.extractResources with the
		// target path.
		Utils.extractResources(destPath, artifact.doDownload());		
	}

	public List<String> searchFileInArtifactory(String file){
		logger.debug(Messages.getString("REPOUtils.SearchingInArtifactory"));
		Searches searches = artifactory.searches()
		      .artifactsByName(file);			
		List<RepoPath> repoPaths = searches.doSearch();
		List<String> paths = new ArrayList<String>();
		for (RepoPath repoPath : repoPaths){
			// Only the path inside the repository is kept and each hit's repository key is
			// dropped, so the same path found in two repositories shows up twice.
			paths.add(repoPath.getItemPath());
		}
		return paths;
	}
	
	
	// NEXUS SPECIFIC METHODS
	

	public void downloadFileFromNexus(String repo, String path, String destPath){
		logger.debug(Messages.getString("REPOUtils.DownloadingFormNexus"));
		// The message is logged first, then every call fails with a RuntimeException.
		throw new RuntimeException(Messages.getString("REPOUtils.DownloadinfFromNexusIsNotSupported"));
	}

	public List<String> searchFileInNexus(String file){
		logger.debug(Messages.getString("REPOUtils.SearchingInNexus"));
		 // Trace for "business-model-PROD-SNAPSHOT.jar": "PROD-SNAPSHOT" is removed, giving
		 // "business-model-.jar". Trace for "guava-31.1-jre.jar": "-jre" is removed, giving
		 // "guava-31.1.jar".
		 file = file.replaceAll("(DEV|PROD|-IBSO)-(SNAPSHOT|[\\d-.]+)|(-GA)|(-jre)|(?<![a-z0-9])([0-9]+-[0-9]+)", "");
		 // The name is cut at the last dash, so the two examples give "business-model" and
		 // "guava". A name with no dash, such as "foo.jar", gives its base name "foo". A plain
		 // dashed name such as "my-lib.jar" is also cut, giving "my".
		 String artifactId = file.contains("-") ? file.substring(0, file.lastIndexOf("-")) : FilenameUtils.getBaseName(file);
		 
		 WebResource fileSearchQuery = searchQuery
		        .queryParam("name", artifactId);		
		 return search(fileSearchQuery);
	}

	
	// COMMON METHODS 
	
	private List<String> search(WebResource origSearchQuery){
		return search(origSearchQuery, null);
	}
	/**
	 * Each call fetches one page and calls itself for the next, so the recursion depth grows with
	 * the number of pages.
	 */
	private List<String> search(WebResource origSearchQuery, String continuationToken){	
		WebResource tempSearchQuery;
		if (continuationToken != null){
			// The token is added to the original query rather than to the previous page's query,
			// so each request carries exactly one continuationToken.
			tempSearchQuery = origSearchQuery.queryParam("continuationToken", continuationToken);
		}
		else {
			tempSearchQuery = origSearchQuery;
		}
		logger.info(tempSearchQuery);
		ClientResponse artifactCandidates = 
		        tempSearchQuery.accept("application/json")
		        .get(ClientResponse.class);
		JSONObject entity = artifactCandidates.getEntity(JSONObject.class);
		JSONArray array = entity.getJSONArray( "items" );
		Collection<JSONObject> collection = (Collection<JSONObject>) JSONArray.toCollection( array, JSONObject.class );
		List<String> paths = new ArrayList<String>();
		for (JSONObject jsonObject : collection) {
			paths.add(jsonObject.getString("path"));
		}
		// If the response has no continuationToken key, the value is null and paging stops here.
		continuationToken = (String)entity.get("continuationToken");
		if (continuationToken != null){
			// Fetch the next page of results
			logger.info(Messages.getString("REPOUtils.TooMuchResultsProcedingSearchingByToken") + continuationToken);			
			// Later pages are appended after the current one, so the result keeps page order.
			paths.addAll(search(origSearchQuery, continuationToken));
		}
		return paths;
	}
	
	
	private WebResource getService(String user, String password) {
		ClientConfig config = new DefaultClientConfig();
	    config.getClasses().add(JacksonJsonProvider.class);
	    Client client = Client.create(config);
	    // The filter adds basic-auth credentials to every request made through this client.
	    client.addFilter(new HTTPBasicAuthFilter(user, password));
	    return client.resource(getBaseURI());
	}
	private URI getBaseURI() {
	    return UriBuilder.fromUri(repoUrl.replace("repository", "")).build();
	}
	
	
	
	public Artifactory getArtifactory() {
		return artifactory;
	}
	public void setArtifactory(Artifactory artifactory) {
		this.artifactory = artifactory;
	}
	public String getRepoUrl() {
		return repoUrl;
	}
	public void setRepoUrl(String repoUrl) {
		this.repoUrl = repoUrl;
	}
	
	
}
