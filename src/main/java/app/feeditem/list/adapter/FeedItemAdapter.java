/*
 * Binds FeedItem rows for a RecyclerView and chooses a row layout per position from the list
 * content alone. getItemViewType marks null entries as header or spacer and counts img tags in
 * each description. onCreateViewHolder builds the matching view, and onBindViewHolder fills the
 * title, feed name, date, thumbnail, star and download label into item rows. The add, remove and
 * update methods change the held list and notify only the affected positions.
 */
package app.feeditem.list.adapter;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.forum.util.DateFormatUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataSetting;
import com.bassim.all2017.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The article rows of a FeedItemListFragment. Its list holds a null header at 0 (view type -1)
 * and null spacers (ad slots, -2); items use the single layout (1), or the three-thumbnail
 * layout (2) when their description shows three images or more.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {

    /**
     * Matches "<img" followed by whitespace in any case, so "<IMG src" counts while "<image" and
     * "<img/>" do not.
     */
    private static final Pattern IMAGE = Pattern.compile("<img\\s", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Module module;
    /**
     * Gives titles for items whose Feed is not attached, keyed by feed id; it may be null.
     */
    private final Hashtable<Long, Feed> feedsById;
    private final int layoutId;
    private final int threeThumbLayoutId;
    /**
     * Margin in pixels put on all four sides of each item row.
     */
    private final int spacing;
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int layoutId, int threeThumbLayoutId, int spacing, boolean isGrid,
                           boolean isList, String layout, MetadataSetting listConfig, int spanCount) {
        this.appContext = appContext;
        this.items = items;
        this.module = module;
        this.feedsById = feedsById;
        this.layoutId = layoutId;
        this.threeThumbLayoutId = threeThumbLayoutId;
        this.spacing = spacing;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) {
            super(view);
        }
    }

    public FeedItem getItem(int position) {
        // Positions outside the list give null, as do the header and spacer entries.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        // Appends to the held list in place, so that list must be mutable. With 20 rows and 10
        // more, positions 20 to 29 are announced.
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        // indexOf matches by equals, so only the first matching entry is removed.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void updateItem(FeedItem item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            // Only the position is redrawn, from the object the list holds, so changes must
            // already be in that object.
            notifyItemChanged(position);
        }
    }

    /** Whether the list is on screen. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? -1 : -2;
        }
        // Counting is skipped when the three-thumbnail layout is off or the description is
        // missing. Four matches give type 2; two give type 1.
        if (threeThumbLayoutId != -1 && item.getDescription() != null) {
            Matcher m = IMAGE.matcher(item.getDescription());
            int images = 0;
            while (m.find()) {
                images++;
            }
            if (images >= 3) {
                return 2;
            }
        }
        return 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == -1) {
            View header = new View(parent.getContext());
            // The header is a blank view as tall as the theme's actionBarSize, or 0 if the theme
            // has none, so the first article row begins one action-bar height down.
            TypedArray a = parent.getContext().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.getDimensionPixelSize(0, 0)));
            a.recycle();
            return new ViewHolder(header);
        }
        if (viewType == -2) {
            return new ViewHolder(inflater.inflate(R.layout.feeditem_ad_slot, parent, false));
        }
        View view = inflater.inflate(viewType == 2 ? threeThumbLayoutId : layoutId, parent, false);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        // Margins add up between neighbours: with spacing 8, two adjacent rows are 16 pixels
        // apart.
        params.setMargins(spacing, spacing, spacing, spacing);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return;
        }
        View view = holder.itemView;
        boolean dark = appContext.themeManager.isDarkTheme();
        TextView title = view.findViewById(R.id.feeditem_title);
        title.setText(item.getTitle());
        // Read items take the footer color and unread ones the title color, each in its dark or
        // light theme variant.
        title.setTextColor(appContext.getResources().getColor(item.getIsRead()
                ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                : (dark ? R.color.theme_dark_title : R.color.theme_light_title)));

        // The item's own Feed comes first, then the map by feed id; the label falls back to the
        // module name and then to empty text.
        Feed feed = item.getFeed() != null ? item.getFeed() : feedsById == null ? null : feedsById.get(item.getFeedId());
        TextView feedName = view.findViewById(R.id.feeditem_feed);
        feedName.setText(feed != null && feed.getTitle() != null ? feed.getTitle() : module != null ? module.getName() : "");

        TextView date = view.findViewById(R.id.feeditem_date);
        Date pubDate = item.getPubDate();
        if (pubDate == null) {
            date.setText("");
        } else if (DateFormatUtils.isSameDay(pubDate, new Date())) {
            date.setText(DateFormatUtils.formatTime(appContext, pubDate, TimeZone.getDefault()));
        } else {
            date.setText(DateFormatUtils.formatDate(appContext, pubDate, TimeZone.getDefault()));
        }

        SimpleDraweeView thumbnail = view.findViewById(R.id.feeditem_thumbnail);
        // Rows are recycled, so each field is set both ways: the thumbnail and star are hidden
        // when absent rather than left over from an earlier item.
        if (item.getThumbnailUrl() != null) {
            thumbnail.setVisibility(View.VISIBLE);
            thumbnail.setImageURI(item.getThumbnailUrl());
        } else {
            thumbnail.setVisibility(View.GONE);
        }

        ImageView star = view.findViewById(R.id.feeditem_star);
        star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        TextView download = view.findViewById(R.id.feeditem_download);
        // A negative DownloadState hides the label; any other state shows it.
        download.setVisibility(item.DownloadState >= 0 ? View.VISIBLE : View.GONE);
        download.setText(downloadText(item));
    }

    private String downloadText(FeedItem item) {
        switch (item.DownloadState) {
            case Download.STATE_COMPLETED:
                return appContext.getString(R.string.downloaded);
            case Download.STATE_DOWNLOADING:
                // The percent is rounded, so 42.6 shows as 43%, and it is left out while negative.
                return appContext.getString(R.string.downloading) + (item.PercentDownloaded >= 0 ? " " + Math.round(item.PercentDownloaded) + "%" : "");
            case Download.STATE_FAILED:
                return appContext.getString(R.string.download_failed);
            case Download.STATE_STOPPED:
                return appContext.getString(R.string.download_paused);
            default:
                // Every state not named above, queued included, shows the queued text.
                return appContext.getString(R.string.download_queued);
        }
    }
}
