/*
 * Holds the decoded JSON of one CMS page or post as nested holders with no logic of their own. The
 * outer record lists PageContent blocks, and each block pairs a ContentValue carrying its data
 * with a ContentStyle carrying its look. Colours arrive twice: as the settings model's ColorObject
 * and as a plain string. Content, categories and tags start as empty lists, while attributesData
 * starts as null.
 */
package app.zaltedor.android.network.response

import app.zaltedor.android.network.response.settingsResponse.SettingsResponse.ColorObject

/**
 * A CMS page or post: its content items (sorted by order, shown when status is 1) and, for
 * posts, date, author, categories, tags, attributes and per-post display overrides.
 */
class GetAllPagesResponseList(
    var id: String? = null,
    var title: String? = null,
    var content: ArrayList<PageContent> = ArrayList(),
    var createdAt: String? = null,
    var isFeatured: Int? = null,
    var authorData: AuthorData? = null,
    var categories: ArrayList<Term> = ArrayList(),
    var tags: ArrayList<Term> = ArrayList(),
    var attributesData: ArrayList<PostAttribute>? = null,
    var overridePostMaster: Int? = null,
    var showCategories: Int? = null,
    var showTags: Int? = null,
    var showAuthor: Int? = null,
    var showRelatedPost: Int? = null,
    var showPublishDate: Int? = null,
    var relatedTo: String? = null
) {
    /**
     * One block of the page, with its data in value and its look in style. Order is the only
     * non-null field here and starts at 0, while status and the others start as null.
     */
    class PageContent(
        var order: Int = 0,
        var status: Int? = null,
        var itemType: String? = null,
        var value: ContentValue? = null,
        var style: ContentStyle? = null
    )

    /**
     * One holder for every kind of block. Its members are independent nullable fields, so a block
     * may fill any of them and none is required.
     */
    class ContentValue(
        var button: Button? = null,
        var gallery: List<MediaFile>? = null,
        var youtubeVideo: Video? = null,
        var vimeoVideo: Video? = null,
        var facebookVideo: Video? = null,
        var paragraph: Text? = null,
        var heading: Text? = null,
        var title: Text? = null,
        var code: Text? = null,
        var adID: String? = null,
        var adName: String? = null,
        var customVideo: CustomVideo? = null,
        var image: MediaFile? = null
    )

    /**
     * open_in_external_browser is a nullable Boolean, so an absent flag reads as null rather than
     * false.
     */
    class Button(
        var text: String? = null,
        var link: String? = null,
        var target: String? = null,
        var open_in_external_browser: Boolean? = null
    )

    class Text(var text: String? = null)

    /**
     * Either the id or the URL may be null.
     */
    class Video(var videoId: String? = null, var videoUrl: String? = null)

    class MediaFile(var sourceFile: String? = null)

    /**
     * The file, the URL and the thumbnail are each wrapped in a MediaFile, so all three are read
     * through sourceFile.
     */
    class CustomVideo(
        var videoSourceFile: MediaFile? = null,
        var videoSourceUrl: MediaFile? = null,
        var imageThumbNail: MediaFile? = null
    )

    /**
     * Height, width and aspectRatio are strings, while column is an Int.
     */
    class ContentStyle(
        var buttonColorObject: ColorObject? = null,
        var buttonColor: String? = null,
        var textColorObject: ColorObject? = null,
        var textColor: String? = null,
        var colorObject: ColorObject? = null,
        var color: String? = null,
        var height: String? = null,
        var width: String? = null,
        var column: Int? = null,
        var aspectRatio: String? = null,
        var textAlign: String? = null
    )

    /**
     * Carries both an id and a userId, and the profile image as a string.
     */
    class AuthorData(
        var id: String? = null,
        var userId: String? = null,
        var name: String? = null,
        var profileImage: String? = null
    )

    /** A category or tag. */
    class Term(var id: String? = null, var name: String? = null)

    /**
     * The terms list starts empty, and deletedAt is kept as a string.
     */
    class PostAttribute(
        var id: String? = null,
        var identifier: String? = null,
        var label: String? = null,
        var attributeIconName: String? = null,
        var deletedAt: String? = null,
        var terms: ArrayList<PostAttributeTerm> = ArrayList()
    )

    class PostAttributeTerm(
        var id: String? = null,
        var identifier: String? = null,
        var label: String? = null,
        var deletedAt: String? = null
    )
}
