/*
 * Creates view models for BaseFragment by testing the requested class against a fixed chain of
 * types, passing the single PrefsHelper it holds cast to the repository type that view model's
 * constructor takes.
 */
package app.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import repository.LoginRepository
import repository.MyOrdersRepository
import repository.ProfileRepository
import repository.SplashRepository
import viewmodel.BookmarkViewModel
import viewmodel.CartViewModel
import viewmodel.LoginViewModel
import viewmodel.MyOrdersViewModel
import viewmodel.PostListViewModel
import viewmodel.ProductDetailsViewModel
import viewmodel.ProfileViewModel
import viewmodel.ReviewsViewModel
import prefs.PrefsHelper

@Suppress("UNCHECKED_CAST")
class RepositoryViewModelFactory(private val repository: PrefsHelper) :
    ViewModelProvider.NewInstanceFactory() {

    /**
     * isAssignableFrom is true when modelClass is the listed class or one of its supertypes, so
     * requesting ViewModel itself matches the first branch and yields a PostListViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        return  if (modelClass.isAssignableFrom(PostListViewModel::class.java)) {
            // The cast throws ClassCastException unless the fragment's createRepository() returned
            // a SplashRepository.
            PostListViewModel(repository as SplashRepository) as T
        } else if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            LoginViewModel(repository as LoginRepository) as T
        } else if (modelClass.isAssignableFrom(ProductDetailsViewModel::class.java)) {
            // no repository accepted here fits this view model
            throw ClassCastException()
        } else if (modelClass.isAssignableFrom(ReviewsViewModel::class.java)) {
            // no repository accepted here fits this view model
            throw ClassCastException()
        } else if(modelClass.isAssignableFrom(ProfileViewModel::class.java)){
            ProfileViewModel(repository as ProfileRepository) as T
        } else if(modelClass.isAssignableFrom(CartViewModel::class.java)){
            // no repository accepted here fits this view model
            throw ClassCastException()
        } else if(modelClass.isAssignableFrom(BookmarkViewModel::class.java)){
            // no repository accepted here fits this view model
            throw ClassCastException()
        } else if(modelClass.isAssignableFrom(MyOrdersViewModel::class.java)){
            MyOrdersViewModel(repository as MyOrdersRepository) as T
        } else {
            // Any class not listed in the chain ends here.
            throw IllegalArgumentException("------ViewModel Class not found!")
        }
    }
}
