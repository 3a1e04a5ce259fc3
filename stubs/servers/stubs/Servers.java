// Stand-in for the app's back end as a whole: starts the REST API stand-in (ApiServer) and the
// multiplayer server stand-in (MultiplayerServer) together in one process.
package stubs;

import java.io.IOException;

public class Servers {
    public final ApiServer api;
    public final MultiplayerServer multiplayer;
    /** API base URL as the app expects it, e.g. http://localhost:8090/api */
    public final String apiUrl;
    /** Multiplayer base URL, e.g. http://localhost:8091 */
    public final String multiplayerUrl;

    private Servers(ApiServer api, MultiplayerServer multiplayer) {
        this.api = api;
        this.multiplayer = multiplayer;
        this.apiUrl = api.getBaseUrl();
        this.multiplayerUrl = multiplayer.getBaseUrl();
    }

    /** Starts both on free ports. */
    public static Servers start() throws IOException {
        return start(0, 0);
    }

    /** Starts both; a port of 0 means any free port. */
    public static Servers start(int apiPort, int multiplayerPort) throws IOException {
        QuestionBank questionBank = new QuestionBank();
        ApiServer api = new ApiServer(apiPort, questionBank);
        api.start();
        MultiplayerServer multiplayer = new MultiplayerServer(multiplayerPort, api.getBaseUrl(), questionBank);
        try {
            multiplayer.start();
        } catch (RuntimeException e) {
            api.stop();
            throw e;
        }
        return new Servers(api, multiplayer);
    }

    public void stop() {
        multiplayer.stop();
        api.stop();
    }

    public static void main(String[] args) throws IOException {
        int apiPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int multiplayerPort = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        Servers servers = start(apiPort, multiplayerPort);
        System.out.println("API server: " + servers.apiUrl);
        System.out.println("Multiplayer server: " + servers.multiplayerUrl);
    }
}
