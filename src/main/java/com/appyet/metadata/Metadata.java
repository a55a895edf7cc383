/*
 * Public fields named after the metadata keys. Module feeds and feed queries point to a module by
 * its ModuleId.
 */
package com.appyet.metadata;

import java.util.List;

/**
 * assets/metadata.json: the app's settings, theme, modules, feeds and feed queries.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
