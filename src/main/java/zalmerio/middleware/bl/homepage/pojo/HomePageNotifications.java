package zalmerio.middleware.bl.homepage.pojo;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.homepage.pojo.message.HomePageMessageNotification;

/**
 * The notification messages of the home page or top menu, in the order they were added. The list
 * starts empty.
 */
public class HomePageNotifications {

    protected List<HomePageMessageNotification> messages = new ArrayList<HomePageMessageNotification>();

    public List<HomePageMessageNotification> getMessages() {
        return messages;
    }

    public void setMessages(List<HomePageMessageNotification> messages) {
        this.messages = messages;
    }

    public void addMessage(HomePageMessageNotification message) {
        if (messages == null) {
            messages = new ArrayList<HomePageMessageNotification>();
        }
        messages.add(message);
    }
}
