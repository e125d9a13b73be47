package com.dorvalor.cocwiki.plans;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

/**
 * Clash of Clans plan POJO class.
 */

@SuppressWarnings("WeakerAccess")
public class Plan implements Serializable {
    private String author;
    private int id;
    private int level;
    private String name;
    private PlanType type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public PlanType getType() {
        return type;
    }

    public void setType(PlanType type) {
        this.type = type;
    }

    public String getLink() {
        return "http://plans-host.example/plans/imgs/" + id + ".png";
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Loads plans list from website with given loading mode from specified page. (Http request!)
     * @param mode - Loading mode: {@link PlansLoadingMode#POPULAR} or {@link PlansLoadingMode#RECENT}
     * @param page - page to be loaded.
     * @return Array with loaded plans, or null on error.
     * @throws Exception
     */
    public static Plan[] requestMostUsedPlans(PlansLoadingMode mode, int page) throws Exception {
        return requestMostUsedPlansByFilter(mode, page, null, 0, null);
    }

    /**
     * Likes object on server.
     * @param plan - {@link Plan} object to be liked
     */
    public static void like(Plan plan) {
        like(plan.id);
    }

    /**
     * Likes object on server.
     * @param id - ID of object to be liked
     * @return true if operation was successful
     */
    public static boolean like(int id) {
        try {
            URL url = new URL("http://plans-host.example/plans/like.php?id=" + id);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // ignore
            }
            in.close();
            con.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Dislikes object on server.
     * @param plan - {@link Plan} object to be disliked
     */
    public static void dislike(Plan plan) {
        dislike(plan.id);
    }

    /**
     * Dislikes object on server.
     * @param id - ID of object to be disliked
     * @return true if operation was successful
     */
    public static boolean dislike(int id) {
        try {
            URL url = new URL("http://plans-host.example/plans/dislike.php?id=" + id);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // ignore
            }
            in.close();
            con.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loads plans list from website with given loading mode from specified page, filtered by given arguments. (Http request!)
     * @param mode - Loading mode: {@link PlansLoadingMode#POPULAR} or {@link PlansLoadingMode#RECENT}
     * @param page - page to be loaded.
     * @param type - plan type, can be {@link PlanType#Universal}, {@link PlanType#Farming}, {@link PlanType#Defense},
     * {@link PlanType#Hybrid}, {@link PlanType#ClanWar} etc. Can be null, that means every plan type.
     * @param level - Town Hall level plan is made for.
     * @param name - Name filter. Can be null, that means no name filter is sent.
     * @return Array with loaded plans, or null on error.
     * @throws Exception
     */
    public static Plan[] requestMostUsedPlansByFilter(PlansLoadingMode mode, int page, PlanType type, int level, String name) throws Exception {
        StringBuilder url_b = new StringBuilder();
        url_b.append("http://plans-host.example/plans/api.php?newapi=1&page=");
        url_b.append(page);
        if (type != null) url_b.append("&type=").append(type.ordinal());
        if (level != 0) url_b.append("&level=").append(level);
        if (name != null) url_b.append("&name=").append(URLEncoder.encode(name, "UTF-8"));
        if (mode == PlansLoadingMode.RECENT) url_b.append("&new=1");

        String url = url_b.toString();
        List<Plan> plans = new LinkedList<>();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        // Read response, every sequential 5 lines (name, author, type, level, id) - next plan
        boolean firstLineRead = false;
        while ((inputLine = in.readLine()) != null) {
            Plan plan = new Plan();
            if (!firstLineRead && (inputLine.equals("EF") || inputLine.equals("ES") || inputLine.equals("E#1") || inputLine.equals("E#2"))) {
                in.close();
                return null;
            }
            else firstLineRead = true;
            plan.name = inputLine;
            plan.author = in.readLine();
            inputLine = in.readLine();
            plan.type = inputLine.equals("") ? PlanType.Universal : planTypeAt(Integer.valueOf(inputLine));
            plan.level = Integer.parseInt(in.readLine());
            plan.id = Integer.parseInt(in.readLine());
            plans.add(plan);
        }
        in.close();
        con.disconnect();
        Plan[] result = new Plan[plans.size()];
        plans.toArray(result);
        return result;
    }

    private static PlanType planTypeAt(int index) {
        PlanType[] types = PlanType.values();
        return index >= 0 && index < types.length ? types[index] : PlanType.Universal;
    }

    /**
     * Clash of Clans plan enum, representing plans types.<br/>
     * Warning: Change order at your own risk!
     */
    public enum PlanType {
        Universal, Farming, Defense, Hybrid, ClanWar, DarkElixirHoarding, ResourceHoarding, TrapDefense;

        public String toLocalizedText(Context context) {
            switch (this) {
                case Universal:
                    return context.getString(R.string.universal);
                case Farming:
                    return context.getString(R.string.farming);
                case Defense:
                    return context.getString(R.string.defense);
                case Hybrid:
                    return context.getString(R.string.hybrid);
                case ClanWar:
                    return context.getString(R.string.clan_war);
                case DarkElixirHoarding:
                    return context.getString(R.string.dark_elixir_hoarding);
                case ResourceHoarding:
                    return context.getString(R.string.resource_hoarding);
                case TrapDefense:
                    return context.getString(R.string.trap_defense);
            }
            return context.getString(R.string.universal);
        }
    }

    /**
     * Plans loading mode enum.
     * In {@link #POPULAR} mode, plans will be loaded, that users used most times
     * In {@link #RECENT} mode, plans will be loaded, that were added most recently
     */
    public enum PlansLoadingMode {
        POPULAR, RECENT
    }
}
