/*
 * Models one day's user-entered details: a comment, a photo or built-in tile, the court surface,
 * the weather and how play went, alongside duration, active and idle times and a photo sync state.
 * Nested enums pair each choice with a display label and, for weather and condition, a drawable.
 * CourtSurfaceInfo maps tile drawables and "Resource::" keys to surfaces, and isResourceKey and
 * isEmptyPath separate those keys from real photo paths. The flag field records which edits are
 * pending; setCommentDirty and setPhotoDirty move it between states so that comment and photo
 * changes can be set and cleared independently.
 */
package com.draratro.smarttennissensor.data;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.server.sync.SyncState;
import com.draratro.smarttennissensor.util.AppLogger;

public final class DayMeta
{
    /**
     * Condition choices, where label gives the display text and iconRes a drawable.
     */
    public static enum Condition2
    {
    	Best("Best", R.drawable.timeline_mode_best),
    	Good("Good", R.drawable.timeline_mode_good),
    	Normal("Normal", R.drawable.timeline_mode_normal),
    	Bad("Bad", R.drawable.timeline_mode_bad),
    	Worst("Worst", R.drawable.timeline_mode_worst),
    	;

        public final String label;
        int iconRes;

        private Condition2(String label, int iconRes)
        {
            this.label = label;
            this.iconRes = iconRes;
        }

        /**
         * Matches on the constant's name(), not on label, and is case-sensitive: "Good" gives
         * Good, while "good" and null give null.
         */
        public static Condition2 fromName(String name)
        {
            Condition2[] conditions = values();
            int length = conditions.length;
            for(int i = 0; i < length; i++)
            {
                Condition2 condition = conditions[i];
                if(condition.name().equals(name))
                    return condition;
            }

            return null;
        }

        public int getIconRes() {
        	return iconRes;
        }
    }

    public static enum CourtSurface
    {
    	Hard("Hard"),
    	Clay("Clay"),
    	Grass("Grass"),
    	SynthGrass("SynthGrass"),
    	Carpet("Carpet"),
    	None("None"),
    	;

        public final String label;

        private CourtSurface(String label)
        {
            this.label = label;
        }

        /**
         * Matches the exact label, so "SynthGrass" gives SynthGrass; an unknown or null label
         * gives null.
         */
        public static CourtSurface fromLabel(String label)
        {
            CourtSurface[] surfaces = values();
            int length = surfaces.length;
            for(int i = 0; i < length; i++)
            {
                CourtSurface surface = surfaces[i];
                if(surface.label.equals(label))
                    return surface;
            }

            return null;
        }
    }

    public static enum Weather
    {
    	Sunny("Sunny", R.drawable.timeline_sunny),
    	Cloudy("Cloudy", R.drawable.timeline_cloudy),
    	Rainy("Rainy", R.drawable.timeline_rainy),
    	Windy("Windy", R.drawable.timeline_windy),
    	Night("Night", R.drawable.timeline_night),
    	;

        public final String label;
        int iconRes;
        private Weather(String label, int iconRes)
        {
            this.label = label;
            this.iconRes = iconRes;
        }

        /**
         * Uses exact label matching as in CourtSurface.fromLabel; no match gives null.
         */
        public static Weather fromLabel(String label)
        {
            Weather[] weathers = values();
            int length = weathers.length;
            for(int i = 0; i < length; i++)
            {
                Weather weather = weathers[i];
                if(weather.label.equals(label))
                    return weather;
            }

            return null;
        }

        public int getIconRes() {
        	return iconRes;
        }
    }

    /**
     * FIXED means nothing is pending. A pending comment update and a pending photo update combine
     * into DIRTY_UPDATE_COMMENT_AND_PHOTO; see setCommentDirty and setPhotoDirty.
     */
    public static enum DayMetaFlag
    {
    	FIXED,
    	DIRTY_UPDATE_COMMENT,
    	DIRTY_UPDATE_PHOTO,
    	DIRTY_UPDATE_COMMENT_AND_PHOTO,
    	DIRTY_DELETE,
    }

	/**
	 * Each entry pairs a drawable with the key stored in place of a photo path and the surface it
	 * stands for. The five Tile entries map one-to-one to real surfaces, and every Preset entry
	 * maps to None.
	 */
	public static enum CourtSurfaceInfo
	{
		TileHard(R.drawable.timeline_default_tile_hard, "Resource::0", CourtSurface.Hard),
		TileClay(R.drawable.timeline_default_tile_clay, "Resource::3", CourtSurface.Clay),
		TileGrass(R.drawable.timeline_default_tile_grass, "Resource::1", CourtSurface.Grass),
		TileSynthGrass(R.drawable.timeline_default_tile_synth, "Resource::4", CourtSurface.SynthGrass),
		TileCarpet(R.drawable.timeline_default_tile_carpet, "Resource::2", CourtSurface.Carpet),
		/**
		 * The key is built by concatenation and gives "Resource::5" here; fromKey compares these
		 * strings with equals.
		 */
		Preset1(R.drawable.timeline_default_tile_random_01, "Resource::" + Integer.toString(5), CourtSurface.None),
		Preset2(R.drawable.timeline_default_tile_random_02, "Resource::" + Integer.toString(6), CourtSurface.None),
		Preset3(R.drawable.timeline_default_tile_random_03, "Resource::" + Integer.toString(7), CourtSurface.None),
		Preset4(R.drawable.timeline_default_tile_random_04, "Resource::" + Integer.toString(8), CourtSurface.None),
		Preset5(R.drawable.timeline_default_tile_random_05, "Resource::" + Integer.toString(9), CourtSurface.None),
		Preset6(R.drawable.timeline_default_tile_random_06, "Resource::" + Integer.toString(10), CourtSurface.None),
		Preset7(R.drawable.timeline_default_tile_random_07, "Resource::" + Integer.toString(11), CourtSurface.None),
		Preset8(R.drawable.timeline_default_tile_random_08, "Resource::" + Integer.toString(12), CourtSurface.None),
		;

		private static int PRESET_SLOT_COUNT = 5;

		public int iconRes;
		public String key;
		public CourtSurface  surface;

		private CourtSurfaceInfo(int iconRes, String key, CourtSurface surface) {
			this.iconRes = iconRes;
			this.key = key;
			this.surface = surface;
		}

		/**
		 * Returns the first entry whose surface is the argument and falls back to TileHard.
		 * Because Preset1 is the first None entry, fromSurface(None) gives Preset1; a null
		 * argument matches nothing and also gives TileHard.
		 */
		public static CourtSurfaceInfo fromSurface(CourtSurface surface) {
			CourtSurfaceInfo value = TileHard;
			for(CourtSurfaceInfo info : values()) {
				if(info.surface == null) {
					continue;
				}
				if(info.surface == surface) {
					value = info;
					break;
				}
			}
			return value;
		}

		/**
		 * Matches the exact key: "Resource::7" gives Preset3, and an unknown or null key gives
		 * null.
		 */
		public static CourtSurfaceInfo fromKey(String key) {
			CourtSurfaceInfo value = null;
			for(CourtSurfaceInfo info : values()) {
				if(info.key.equals(key)) {
					value = info;
					break;
				}
			}
			return value;
		}

		/**
		 * Returns the stored value 5 rather than counting constants; countPresets does the
		 * counting.
		 */
		public static int getPresetSlotCount() {
			return PRESET_SLOT_COUNT;
		}

		/**
		 * Counts entries whose surface is None, which gives 8 with the constants above.
		 */
		public static int countPresets() {
			int _cnt = 0;
			for(CourtSurfaceInfo info : CourtSurfaceInfo.values()) {
				if(info.surface == null) {
					continue;
				}
				if(info.surface != CourtSurface.None) {
					continue;
				}
				_cnt++;
			}
			return _cnt;
		}
	}

    private long id;
    private long date;
    private String comment;
    private String photoPath;
    private long duration;
    private CourtSurface courtSurface;
    private Weather weather;
    private Condition2 condition;
    private long activeTime;
    private DayMetaFlag flag;
    private long idleTime;
    /**
     * Tracked apart from flag; after construction only setPhotoSyncStatus changes it.
     */
    private SyncState photoSyncStatus;

    /**
     * Defaults are id -1, court surface Hard, flag and photo sync state FIXED, weather and
     * condition null, and date and all times 0.
     */
    public DayMeta()
    {
        id = -1L;
        date = 0L;
        comment = null;
        photoPath = null;
        duration = 0L;
        courtSurface = CourtSurface.Hard;
        weather = null;
        condition = null;
        activeTime = 0L;
        flag = DayMetaFlag.FIXED;
        idleTime = 0L;
        photoSyncStatus = SyncState.FIXED;
    }

    /**
     * A key counts as built-in by its "Resource::" prefix alone. Any string with that prefix
     * passes even if fromKey finds no entry for it, and null gives false.
     */
    public static boolean isResourceKey(String key)
    {
    	if(key == null) {
    		return false;
    	}
		return key.startsWith("Resource::");
    }

    /**
     * True when the path names no photo file: null, empty or a built-in tile key.
     */
    public static boolean isEmptyPath(String path)
    {
        return path == null || path.isEmpty() || isResourceKey(path);
    }

    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public void setCondition(Condition2 condition)
    {
        this.condition = condition;
    }

    public void setFlag(DayMetaFlag flag)
    {
        this.flag = flag;
    }

    public void setCourtSurface(CourtSurface surface)
    {
        courtSurface = surface;
    }


    public void setWeather(Weather weather)
    {
        this.weather = weather;
    }

    /**
     * Logs the date and the new status before storing it.
     */
    public void setPhotoSyncStatus(SyncState status)
    {
        AppLogger.logDebug("DayMeta", (new StringBuilder()).append("setPhotoSyncStatus date:").append(date).append(" status:").append(status).toString());
        photoSyncStatus = status;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }


    /**
     * Adds or removes the comment part of flag while keeping the photo part.
     */
    public void setCommentDirty(boolean isDirty)
    {
        if(isDirty)
        {
            switch(flag)
            {
            // A pending delete is replaced by a comment update here, so marking the comment dirty
            // after DIRTY_DELETE drops the delete state.
            case FIXED:
            case DIRTY_DELETE:
                flag = DayMetaFlag.DIRTY_UPDATE_COMMENT;
                break;
            case DIRTY_UPDATE_PHOTO:
                flag = DayMetaFlag.DIRTY_UPDATE_COMMENT_AND_PHOTO;
                break;
            case DIRTY_UPDATE_COMMENT:
            case DIRTY_UPDATE_COMMENT_AND_PHOTO:
                break;
            // Every enum value has a case above, so this branch runs only if a new flag value is
            // added.
            default:
                AppLogger.logError("DayMeta", (new StringBuilder()).append("invalid case:").append(flag).toString());
                break;
            }
        } else
        {
            // Clearing removes only the comment part: DIRTY_UPDATE_COMMENT becomes FIXED and
            // DIRTY_UPDATE_COMMENT_AND_PHOTO becomes DIRTY_UPDATE_PHOTO. FIXED, DIRTY_DELETE and
            // DIRTY_UPDATE_PHOTO stay as they are.
            switch(flag)
            {
            default:
                AppLogger.logError("DayMeta", (new StringBuilder()).append("invalid case:").append(flag).toString());
                return;
            case FIXED:
            case DIRTY_DELETE:
            case DIRTY_UPDATE_PHOTO:
                return;
            case DIRTY_UPDATE_COMMENT:
                flag = DayMetaFlag.FIXED;
                return;
            case DIRTY_UPDATE_COMMENT_AND_PHOTO:
                flag = DayMetaFlag.DIRTY_UPDATE_PHOTO;
                break;
            }
        }
    }

    public String getComment()
    {
        return comment;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public void setPhotoPath(String photoPath)
    {
        this.photoPath = photoPath;
    }

    /**
     * Mirrors setCommentDirty for the photo part. Setting turns FIXED or DIRTY_DELETE into
     * DIRTY_UPDATE_PHOTO and DIRTY_UPDATE_COMMENT into DIRTY_UPDATE_COMMENT_AND_PHOTO. Clearing
     * turns DIRTY_UPDATE_PHOTO into FIXED and DIRTY_UPDATE_COMMENT_AND_PHOTO into
     * DIRTY_UPDATE_COMMENT.
     */
    public void setPhotoDirty(boolean isDirty)
    {
        if(isDirty)
        {
            switch(flag)
            {
            case FIXED:
            case DIRTY_DELETE:
                flag = DayMetaFlag.DIRTY_UPDATE_PHOTO;
                break;
            case DIRTY_UPDATE_COMMENT:
                flag = DayMetaFlag.DIRTY_UPDATE_COMMENT_AND_PHOTO;
                break;
            // Flags that already include the photo part have no case here, so they reach this
            // branch, which logs an error and keeps the flag.
            default:
                AppLogger.logError("DayMeta", (new StringBuilder()).append("invalid case:").append(flag).toString());
                break;
            }
        } else
        {
            switch(flag)
            {
            default:
                AppLogger.logError("DayMeta", (new StringBuilder()).append("invalid case:").append(flag).toString());
                return;
            case FIXED:
            case DIRTY_DELETE:
            case DIRTY_UPDATE_COMMENT:
                return;
            case DIRTY_UPDATE_PHOTO:
                flag = DayMetaFlag.FIXED;
                return;
            case DIRTY_UPDATE_COMMENT_AND_PHOTO:
                flag = DayMetaFlag.DIRTY_UPDATE_COMMENT;
                break;
            }
        }
    }

    public String getPhotoPath()
    {
        return photoPath;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getDuration()
    {
        return duration;
    }

    public void setActiveTime(long activeTime)
    {
        this.activeTime = activeTime;
    }

    public CourtSurface getCourtSurface()
    {
        return courtSurface;
    }

    public void setIdleTime(long idleTime)
    {
        this.idleTime = idleTime;
    }

    public Weather getWeather()
    {
        return weather;
    }

    public Condition2 getCondition()
    {
        return condition;
    }

    public long getId()
    {
        return id;
    }

    public long getActiveTime()
    {
        return activeTime;
    }

    public DayMetaFlag getFlag()
    {
        return flag;
    }

    public long getIdleTime()
    {
        return idleTime;
    }

    public SyncState getPhotoSyncStatus()
    {
        return photoSyncStatus;
    }
}
