package viewmodel

import androidx.lifecycle.ViewModel

// View models RepositoryViewModelFactory names but cannot build (no repository fits them).
class ProductDetailsViewModel : ViewModel()
/**
 * Each of these has only a no-argument constructor and no state.
 */
class ReviewsViewModel : ViewModel()
class CartViewModel : ViewModel()
class BookmarkViewModel : ViewModel()
