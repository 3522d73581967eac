/*
 * An ActiveAndroid row for one notification of a campaign. It is linked to the campaign through
 * the campaign column, so Campaign.dbNotifications can load it back. The full constructor sets
 * every stored field except action. The empty constructor is the one ActiveAndroid uses to build
 * rows when it reads them.
 */
package campaigns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gardafen.members.sdk.data.Action;

/**
 * A notification of a campaign, shown when a geofence transition of its type (enter, exit,
 * dwell) happens. delay is in minutes, minimumRepeatDelay in seconds.
 */
@Table(name = "campaignNotifications")
public class CampaignNotification extends Model {

    /**
     * Stored as the campaign's row id, which is what getMany with "campaign" matches on.
     */
    @Column(name = "campaign")
    public Campaign campaign;

    @Column(name = "name")
    public String name;

    @Column(name = "title")
    public String title;

    @Column(name = "message")
    public String message;

    @Column(name = "type")
    public String type;

    @Column(name = "delay")
    public int delay;

    @Column(name = "weekLimit")
    public int weekLimit;

    @Column(name = "minimumRepeatDelay")
    public int minimumRepeatDelay;

    @Column(name = "titleDynamic")
    public String titleDynamic;

    @Column(name = "messageDynamic")
    public String messageDynamic;

    /**
     * Neither constructor sets this, so it stays null until it is assigned after construction.
     */
    @Column(name = "action")
    public Action action;

    public CampaignNotification() {
        super();
    }

    public CampaignNotification(Campaign campaign, String name, String title, String message, String type, int delay,
                                int weekLimit, int minimumRepeatDelay, String titleDynamic, String messageDynamic) {
        super();
        this.campaign = campaign;
        this.name = name;
        this.title = title;
        this.message = message;
        this.type = type;
        this.delay = delay;
        this.weekLimit = weekLimit;
        this.minimumRepeatDelay = minimumRepeatDelay;
        this.titleDynamic = titleDynamic;
        this.messageDynamic = messageDynamic;
    }
}
